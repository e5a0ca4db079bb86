/*
 * Tablet form of the about screen as a dialog, reusing AboutActivity's static helpers and shared
 * state. The constructor inflates the layout and routes clicks on each control through
 * onClickHandler to AboutActivity.processClick. It passes its own debug button, so a completed
 * unlock reveals that button directly. onStart hides the button and calls startEntity to fill the
 * version text and reset the unlock counter; onStop clears the shared version buffer and hides the
 * button again.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class AboutDialog extends SafeDialog {

    /**
     * Hidden on every start and stop. processClick makes it visible when the unlock completes, and
     * tapping it opens the debug screen.
     */
    private Button debugButton = null;

    /**
     * Host activity, which processClick uses for strings, for launching screens and for the menu
     * rebuild.
     */
    private FragmentActivity currentActivity;
    private TextView txtVersion;

    public AboutDialog(final FragmentActivity activity) {
        super(activity, R.style.HoneyCombDialog, "About dialog");
        currentActivity = activity;
        LayoutInflater inflater = ThemeUtils.getInflater(activity);
        // The layout is inflated with the theme-aware inflater and no parent view.
        setContentView(inflater.inflate(R.layout.ver5_tablet_about, null));
        debugButton = ((Button) findViewById(R.id.about_debug_button));
        debugButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });
        TextView site = (TextView) findViewById(R.id.website_link);
        site.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });
        SpannableString content1 = new SpannableString("www.vendor.example");
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        site.setText(content1);

        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });

        findViewById(R.id.likebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });
        Button fb = (Button) findViewById(R.id.facebook);
        // The touch and focus handlers resize the button without consuming the event, so its own
        // click listener still fires.
        fb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AboutActivity.twitterAndFBButtonsOnTouch(v, event);
                return false;
            }
        });
        fb.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AboutActivity.twitterAndFBButtonsOnFocus(v, hasFocus);
            }
        });

        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });
        Button tw = (Button) findViewById(R.id.twitter);
        tw.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AboutActivity.twitterAndFBButtonsOnTouch(v, event);
                return false;
            }
        });
        tw.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AboutActivity.twitterAndFBButtonsOnFocus(v, hasFocus);
            }
        });
        tw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });
        findViewById(R.id.bigimpluslogo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });

        txtVersion = (TextView) findViewById(R.id.version_text);
        txtVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });

        findViewById(R.id.ratebutton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                onClickHandler(v);
            }
        });

        findViewById(R.id.tellAFriend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                onClickHandler(v);
                // After the tap is handled, removes dialog 11 from the active activity; that is
                // the id AboutActivity.show uses for this screen.
                Activity parent = IMplusApp.getActiveActivity();
                if (parent != null) {
                    parent.removeDialog(11);
                }
            }
        });

        findViewById(R.id.discuss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHandler(v);
            }
        });

        // Hidden even though it has a click listener above.
        findViewById(R.id.likebutton).setVisibility(View.GONE);

        // Unlike the activity, this always uses the landscape update string, whatever the
        // orientation. The version falls back to 1.0.0 when the setting is unset.
        if (IMplusApp.getInstance().isExistUpdate()) {
            TextView updateurl = ((TextView) findViewById(R.id.updateurl));
            updateurl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHandler(v);
                }
            });

            updateurl.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(
                    activity.getString(
                                       R.string._update_string_land,
                                       SettingsManager.getStringProperty(
                                                                         "updateversion", "1.0.0")));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            updateurl.setText(content);
        }

        ((TextView) findViewById(R.id.app_name)).setText(IMplusApp.APP_NAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the buffer shared with AboutActivity so the next start builds the version text
        // again.
        AboutActivity.clearBuffer();
        debugButton.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The button is hidden before startEntity resets the counter, so every new showing starts
        // locked.
        debugButton.setVisibility(View.GONE);
        AboutActivity.startEntity(getWindow().getDecorView(), currentActivity, txtVersion);
    }

    private void onClickHandler(View v) {
        // Supplies this dialog's activity, version text and debug button, where
        // AboutActivity.clickHandler passes null for the button.
        AboutActivity.processClick(v, currentActivity, txtVersion, debugButton);
    }
}
