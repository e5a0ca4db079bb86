/*
 * A preference row that builds its own view, a horizontal layout holding one left-aligned title
 * TextView, and acts on clicks according to its key. The "about" key opens the about screen on the
 * active activity. The "whatnew" key logs an analytics action and starts WhatsNewActivity. The
 * "noads" key logs an action and opens the purchase screen for the no-ads product, and any other
 * key gets only the base click handling.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.inappbilling.items.ProductsCode;

public class CustomTextPreference extends Preference {

    private static final String ABOUT = "about";
    private static final String WHATNEW = "whatnew";
    private static final String NOADS = "noads";

    public CustomTextPreference(Context context) {
        super(context);
    }

    public CustomTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.LEFT;
        // A weight of 1 lets the title take the spare horizontal space of the row.
        params1.weight = 1;

        // Padding is given in raw pixels and is not scaled by screen density.
        layout.setPadding(25, 20, 10, 20);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView view = new TextView(getContext());
        // The title is copied into the TextView once, when the view is created.
        view.setText(getTitle());
        view.setTextSize(20);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        view.setGravity(Gravity.LEFT);
        view.setLayoutParams(params1);

        layout.addView(view);
        layout.setId(android.R.id.widget_frame);

        return layout;
    }

    @Override
    protected void onClick() {
        // The key is compared with the three constants above, and a key matching none of them
        // triggers no action here.
        String key = getKey();
        if (key.equals(ABOUT)) {
            AboutActivity.show(IMplusApp.getActiveActivity());
        } else if (key.equals(WHATNEW)) {
            FlurryManager.logAction("whats-new-shown", "settings-phone");
            Intent intent = new Intent(getContext(), WhatsNewActivity.class);
            getContext().startActivity(intent);
        } else if (key.equals(NOADS)) {
            FlurryManager.logAction("no-ads-package-banner-click", "settings-phone");
            IAPShopActivity.showBuyItemScreen(IMplusApp.getActiveActivity(), ProductsCode.NOADS, "iap-shown-beep-screen", "settings-phone-custom");
        }
        // The base handler runs after the branch for every key, whether or not it matched.
        super.onClick();
    }
}
