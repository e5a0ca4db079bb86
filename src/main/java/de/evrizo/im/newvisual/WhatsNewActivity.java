/*
 * Shows what changed in a version: a title formatted with the stored version and one row per
 * feature string. Each row is built by FeatureText as a horizontal pair of a themed pointer and
 * the feature text, then appended in list order. Closing goes through finish, and onDestroy clears
 * MainActivity's whats-new flag however the screen ends.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;

public class WhatsNewActivity extends IMplusActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver4_whats_new_layout);
        TextView title = (TextView) findViewById(R.id.whats_new_title);
        // The version from SettingsManager fills the format argument of the title string.
        title.setText(getString(R.string.whats_new_title, SettingsManager.getWhatsNewVersion()));

        LinearLayout mainview = (LinearLayout) findViewById(R.id.whats_new_main_features);
        addNewFeatureToView(mainview, generateFeaturesViews());

        findViewById(R.id.close_whats_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The second button opens an external changelog page and keeps this screen open.
        findViewById(R.id.whats_new_more_apps_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMplusActivity.openURL("http://www.imvendor.example/android/changelog.php", WhatsNewActivity.this);
            }
        });
    }

    /**
     * The order of the additions is the order of the rows on screen.
     */
    private ArrayList<FeatureView> generateFeaturesViews() {
        ArrayList<FeatureView> views = new ArrayList<FeatureView>();
        views.add(new FeatureText(R.string.whats_new_feature_history_api));
        views.add(new FeatureText(R.string.whats_new_feature_history_search));
        views.add(new FeatureText(R.string.whats_new_feature_xmpp_chats));
        views.add(new FeatureText(R.string.whats_new_feature_sleep_mode_new));
        views.add(new FeatureText(R.string.whats_new_feature_skype_wlm));
        views.add(new FeatureText(R.string.whats_new_feature_notifications));
        views.add(new FeatureText(R.string.whats_new_feature_otr_free_api));
        views.add(new FeatureText(R.string.whats_new_feature_hungarian_localization));
        views.add(new FeatureText(R.string.whats_new_feature_bug_fix));
        return views;
    }

    private void addNewFeatureToView(LinearLayout mainview, ArrayList<FeatureView> features) {
        for (int i = 0; i < features.size(); i++) {
            mainview.addView(features.get(i).getView());
        }
    }

    public interface FeatureView {
        public View getView();
    }

    /**
     * Not static, so it can use WhatsNewActivity.this as the context for the views it builds.
     */
    public class FeatureText implements FeatureView {
        private int textid;

        public FeatureText(int atextid) {
            textid = atextid;
        }

        @Override
        public View getView() {
            LinearLayout linearLayout = new LinearLayout(WhatsNewActivity.this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 5-unit gap is scaled by RESDENSITY, e.g. 5 × 2.0 gives a 10-pixel bottom margin.
            layoutParams.bottomMargin = (int) (5 * IMplusApp.RESDENSITY);
            linearLayout.setLayoutParams(layoutParams);
            TextView pointer = new TextView(WhatsNewActivity.this);
            pointer.setText(ThemeUtils.getPointer());
            linearLayout.addView(pointer);
            TextView feature = new TextView(WhatsNewActivity.this);
            feature.setText(textid);
            feature.setTextColor(ThemeUtils.getWhatsNewTextColor());
            linearLayout.addView(feature);
            return linearLayout;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Done in onDestroy rather than in the close handler, so leaving by back or by the system
        // also resets the flag.
        MainActivity.setWhatsNewShown(false);
    }
}
