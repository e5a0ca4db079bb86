/*
 * Builds the About screen: app name, a cached version label, an underlined website link, an
 * optional update link and, when a non-default connection mode is set, the gate address. On
 * tablets `show` opens managed dialog 11 on the active activity instead of starting this activity.
 * Every click goes through the static `processClick`, which opens links, mail or market pages. It
 * also drives a hidden sequence over the static fields `showLogState`, `isShownDate`, `date` and
 * `buffer`, which unlocks a debug entry. `startEntity` must run on each resume, because it
 * rebuilds the version text and resets that sequence; `onPause` clears the cached label first.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

/**
 * Most logic is static so other screens can pass their own activity, version view and debug button
 * into `processClick` and `startEntity`; the static fields are therefore shared between them.
 */
public class AboutActivity extends BaseFragmentActivity {

    private static final String STATISTIC_SOURCE_ID = "AboutActivity";
    /**
     * Progress through the hidden sequence: `processClick` raises it by one per qualifying tap and
     * resets it to 0 on any other click, and the options menu shows the debug item only when it
     * equals 4.
     */
    public static int showLogState = 0;
    /**
     * True while the version text shows the `buffer` label, so the next version tap switches to
     * the build date; false while the date is shown.
     */
    public static boolean isShownDate = true;
    private static final String SUPPORT_EMAIL = "support@vendor.example";
    /**
     * Holds "<version label> <version>", built once by `startEntity` and emptied in `onPause`, so
     * it is rebuilt on the next resume.
     */
    private static final StringBuffer buffer = new StringBuffer();
    /**
     * Build date, fetched lazily on the first version tap; while it stays empty, the date view and
     * the logo steps of the sequence are skipped.
     */
    private static String date = "";
    private TextView txtVersion;

    private final int DEBUGID = 105;

    /**
     * `removeDialog` before `showDialog` discards any cached instance of dialog 11, so it is
     * created afresh; if there is no active activity on a tablet, nothing happens.
     */
    public static void show(Activity a) {
        if (IMplusApp.isTabletUI()) {
            Activity parent = IMplusApp.getActiveActivity();
            if (parent != null) {
                parent.removeDialog(11);
                parent.showDialog(11);
            }
        } else {
            Intent intent = new Intent(a, AboutActivity.class);
            a.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The theme is applied before `setContentView`, because a theme set after inflation would
        // not affect the views already created.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.beep_ver1_about);
        TextView site = (TextView) findViewById(R.id.website_link);
        SpannableString content1 = new SpannableString("www.vendor.example");
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        site.setText(content1);

        Button fb = (Button) findViewById(R.id.facebook);
        // Both touch listeners return false, so the touch is not consumed and the button's normal
        // click still reaches `processClick`.
        fb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                twitterAndFBButtonsOnTouch(v, event);
                return false;
            }
        });
        fb.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                twitterAndFBButtonsOnFocus(v, hasFocus);
            }
        });
        Button tw = (Button) findViewById(R.id.twitter);
        tw.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                twitterAndFBButtonsOnTouch(v, event);
                return false;
            }
        });
        tw.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                twitterAndFBButtonsOnFocus(v, hasFocus);
            }
        });
        // The like button is always hidden here, so its branch in `processClick` is reached only
        // from another screen that shows it.
        findViewById(R.id.likebutton).setVisibility(View.GONE);

        if (IMplusApp.getInstance().isExistUpdate()) {
            TextView updateurl = ((TextView) findViewById(R.id.updateurl));
            updateurl.setVisibility(View.VISIBLE);
            // The landscape wording is the default and is replaced below in any other orientation;
            // "1.0.0" is used when no update version is stored.
            SpannableString content = new SpannableString(getString(R.string._update_string_land, SettingsManager.getStringProperty("updateversion", "1.0.0")));
            if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                content = new SpannableString(getString(R.string._update_string, SettingsManager.getStringProperty("updateversion", "1.0.0")));
            }
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            updateurl.setText(content);
        }
        ((TextView) findViewById(R.id.app_name)).setText(IMplusApp.APP_NAME);
    }

    /**
     * Grows the button to 3/2 of its current width on focus and shrinks it by 2/3 on blur, keeping
     * height and top/bottom margins and zeroing the side margins. Integer division can drift:
     * width 101 grows to 151, then shrinks to 100. The view's layout params must be
     * `LinearLayout.LayoutParams`, or the cast throws.
     */
    public static void twitterAndFBButtonsOnFocus(View v, boolean hasFocus) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        int topMargin = params.topMargin;
        int bottomMargin = params.bottomMargin;
        if (hasFocus) {
            params = new LinearLayout.LayoutParams(v.getWidth() * 3 / 2, v.getHeight());
            params.setMargins(0, topMargin, 0, bottomMargin);
            v.setLayoutParams(params);
            v.invalidate();
        } else {
            params = new LinearLayout.LayoutParams(v.getWidth() * 2 / 3, v.getHeight());
            params.setMargins(0, topMargin, 0, bottomMargin);
            v.setLayoutParams(params);
            v.invalidate();
        }
    }

    /**
     * Same resize as the focus handler, driven by touch: ACTION_DOWN grows, ACTION_UP or
     * ACTION_CANCEL shrinks, and other actions leave the size alone.
     */
    public static void twitterAndFBButtonsOnTouch(View v, MotionEvent event) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        int topMargin = params.topMargin;
        int bottomMargin = params.bottomMargin;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                params = new LinearLayout.LayoutParams(v.getWidth() * 3 / 2, v.getHeight());
                params.setMargins(0, topMargin, 0, bottomMargin);
                v.setLayoutParams(params);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                params = new LinearLayout.LayoutParams(v.getWidth() * 2 / 3, v.getHeight());
                params.setMargins(0, topMargin, 0, bottomMargin);
                v.setLayoutParams(params);
                v.invalidate();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Emptying the label here makes `startEntity` rebuild it from current resources on the
        // next `onResume`.
        clearBuffer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up on each resume; `clickHandler` passes this field on, so it is null before the
        // first resume.
        txtVersion = (TextView) findViewById(R.id.version_text);
        // Also resets `showLogState` and `isShownDate`, so leaving the screen abandons a
        // half-finished unlock sequence.
        startEntity(getWindow().getDecorView(), this, txtVersion);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every preparation, so the debug item appears only while
        // `showLogState` is exactly 4.
        menu.clear();
        if (showLogState == 4) {
            menu.add(Menu.NONE, DEBUGID, Menu.NONE, R.string.debug);
        } else {
            menu.removeItem(DEBUGID);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown ids fall through to the superclass result.
        boolean res = true;
        switch (item.getItemId()) {
            case DEBUGID:
                FlurryManager.logAction("debug-screen", STATISTIC_SOURCE_ID);
                startActivity(new Intent(this, DebugActivity.class));
                break;
            case R.id.menuTellAFriend:
                FlurryManager.logAction("tell-friend", STATISTIC_SOURCE_ID);
                tellAFriend(this);
                break;
            case R.id.menuSupport:
                FlurryManager.logAction("support", STATISTIC_SOURCE_ID);
                support(this);
                break;
            case R.id.menuDiscuss:
                FlurryManager.logAction("discuss", STATISTIC_SOURCE_ID);
                discussing(this);
                break;
            case R.id.menuMoreApps:
                FlurryManager.logAction("shape-link", STATISTIC_SOURCE_ID);
                moreApps(this);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    public void clickHandler(View v) {
        // Passes no debug button, because on this screen the unlocked debug entry appears in the
        // options menu, which `processClick` invalidates.
        processClick(v, this, txtVersion, null);
    }

    /**
     * Worked sequence after `startEntity` (state 0, label shown). A version tap shows the date,
     * and state stays 0. Three logo taps raise it to 1, 2, 3. A version tap then restores the
     * label, sees 3, reveals the debug entry and ends at 4. A fourth logo tap fails `showLogState
     * < 3` and resets to 0.
     */
    public static void processClick(View v, FragmentActivity currentActivity, TextView txtVersion,
            Button debugButton) {
        // taps on the logo and version text in the right order unlock the debug entry
        boolean scrollEasterEgg = false;
        switch (v.getId()) {
            case R.id.twitter:
                FlurryManager.logAction("twitter-link", "about-btn");
                twitter(currentActivity);
                break;
            case R.id.facebook:
                FlurryManager.logAction("facebook-link", "about-btn");
                facebookFan(currentActivity);
                break;
            case R.id.bigimpluslogo:
                // A logo tap counts only while the date is displayed, a date exists and fewer than
                // three logo taps have been counted.
                if (!isShownDate && !date.equals("") && showLogState < 3) {
                    scrollEasterEgg = true;
                }
                break;
            case R.id.version_text:
                switchDate(txtVersion, buffer);
                // `switchDate` runs first, so at this step the label is shown again and
                // `isShownDate` is true.
                if (showLogState == 3) {
                    scrollEasterEgg = true;
                    if (debugButton != null) {
                        debugButton.setVisibility(View.VISIBLE);
                    }

                    // Forces `onPrepareOptionsMenu` to run again, which sees state 4 after the
                    // increment below and adds the debug item.
                    currentActivity.supportInvalidateOptionsMenu();
                }
                break;
            case R.id.updateurl:
                FlurryManager.logAction("new-ver-avail", "about-btn");
                IMplusActivity.openMarketPageorPageForApp(currentActivity);
                break;
            case R.id.ratebutton:
                FlurryManager.logAction("rate-app-market", "about-btn");
                IMplusActivity.openMarketPageForApp(currentActivity);
                break;
            case R.id.likebutton:
                // The Facebook post is skipped while `IMplusApp.isFbTaskFlag()` is set.
                if (!IMplusApp.isFbTaskFlag()) {
                    FlurryManager.logAction("like-app-fb", "about-btn");
                    View progressBar = null;
                    // The activity is null-checked only here; the other branches use it directly.
                    if (currentActivity != null) {
                        progressBar = currentActivity.findViewById(R.id.progressBar1);
                    }
                    new IMplusApp.PostOnFacebookWallTask(progressBar).execute("");
                }
                break;
            case R.id.website_link:
                FlurryManager.logAction("shape-link", "about-btn");
                websiteurl(currentActivity);
                break;
            case R.id.tellAFriend:
                FlurryManager.logAction("tell-friend", "about-btn");
                tellAFriend(currentActivity);
                break;
            case R.id.support:
                FlurryManager.logAction("support", "about-btn");
                support(currentActivity);
                break;
            case R.id.discuss:
                FlurryManager.logAction("discuss", "about-btn");
                discussing(currentActivity);
                break;
            case R.id.about_debug_button:
                FlurryManager.logAction("debug-screen", "about-btn");
                currentActivity.startActivity(new Intent(currentActivity, DebugActivity.class));
                break;
        }
        // Any click that does not advance the sequence, including link buttons, restarts it from
        // 0.
        if (scrollEasterEgg) {
            showLogState++;
        } else {
            showLogState = 0;
        }
    }

    /**
     * Empties the shared label in place, so the next `startEntity` rebuilds it.
     */
    public static void clearBuffer() {
        buffer.setLength(0);
    }

    public static void startEntity(View view, Activity currentActivity, TextView txtVersion) {
        // A non-zero `CONNECT_VIA` shows the configured gate URL and the transport's base URL;
        // `actualAddr` stays null, and prints as "null", when no transport or poster exists.
        final int connect_via = SettingsManager.getIntProperty("CONNECT_VIA", 0);
        if (connect_via != 0) {
            String actualAddr = null;
            if (IMplusApp.getTransport() != null
                    && IMplusApp.getTransport().getPoster() != null) {
                actualAddr = IMplusApp.getTransport().getPoster().getBaseUrl();
            }
            ((TextView) (view.findViewById(R.id.gate_address))).setText("Using Gate: "
                                                                                + URLProvider
                                                                                        .getConnectUrl()
                                                                                + "\nactual IP:  "
                                                                                + actualAddr);
            view.findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.gate_address).setVisibility(View.GONE);
        }
        // Built only when empty, so repeated resumes between pauses reuse the same label.
        if (buffer.length() == 0) {
            buffer.append(currentActivity.getString(R.string.about_app_version))
                    .append(" ")
                    .append(Utils.getApplicationVersion());
        }
        txtVersion.setText(buffer);
        isShownDate = true;
        // Every entry starts the unlock sequence from scratch, with the label shown.
        showLogState = 0;
    }

    /**
     * Replaces all four margins in the existing params; the view's params must be
     * `LinearLayout.LayoutParams`.
     */
    public static void setMarginsToView(View v, int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.setMargins(l, t, r, b);
        v.setLayoutParams(params);
    }

    private static void moreApps(Activity currentActivity) {
        String url = "http://www.vendor.example/android/";
        IMplusActivity.openURL(url, currentActivity);
    }

    private static void tellAFriend(FragmentActivity currentActivity) {
        // Logged in addition to the "tell-friend" action the caller already logs.
        FlurryManager.logAction("beep-invite_clicked", STATISTIC_SOURCE_ID);
        BeepInvitationActivity.show(currentActivity);
    }

    private static void support(Activity currentActivity) {
        createSupportEmailIntent(currentActivity);
    }

    private static void discussing(Activity currentActivity) {
        String url = "http://www.vendor.example/en/support/forum/viewforum.php?f=7";
        IMplusActivity.openURL(url, currentActivity);
    }

    private static void facebookFan(Activity currentActivity) {
        String url = "https://www.facebook.com/examplemessenger";
        IMplusActivity.openURL(url, currentActivity);
    }

    private static void twitter(Activity currentActivity) {
        String url = "https://twitter.com/examplemessenger";
        IMplusActivity.openURL(url, currentActivity);
    }

    private static void websiteurl(Activity currentActivity) {
        String url = "http://www.vendor.example";
        IMplusActivity.openURL(url, currentActivity);

    }

    /**
     * Toggles between the build date and the label. If the date is still empty after fetching, the
     * else branch keeps the label and `isShownDate` stays true, so the logo steps can never
     * qualify.
     */
    private static void switchDate(TextView txtVersion, StringBuffer buffer) {
        if (date.equals("")) {
            date = IMplusApp.appBuildDate();
        }
        if (isShownDate && !date.equals("")) {
            txtVersion.setText(date);
            isShownDate = false;
        } else {
            txtVersion.setText(buffer);
            isShownDate = true;
        }
    }

    /**
     * The `message/rfc822` type asks for mail apps. The subject is filled from the version and the
     * platform, and a chooser lets the user pick a client.
     */
    private static void createSupportEmailIntent(Activity context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String[] destination = {SUPPORT_EMAIL};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, destination);
        String header = context.getString(R.string.beep_support_request_header,
                                          Utils.getApplicationVersion(),
                                          Utils.getApplicationPlatform());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, header);
        sendIntent.setType("message/rfc822");
        try {
            context.startActivity(Intent.createChooser(sendIntent, context
                    .getString(R.string.beep_send_support_mail)));
        } catch (ActivityNotFoundException ex) {
            Logger.w("no email intent found");
            SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(context, "Email intent not found alert");
            builder.setMessage(context.getString(R.string.cant_start_activity))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.exit), null);
            builder.show();
        }
    }
}
