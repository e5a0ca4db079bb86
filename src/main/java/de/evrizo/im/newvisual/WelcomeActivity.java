/*
 * Shows the welcome screen, where the user can continue in the current mode, go to registration or
 * open store and web pages, with the choices logged as statistics actions. The check box writes
 * the show-welcome setting, and the options menu offers registration only while unlicensed.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

public class WelcomeActivity extends IMplusActivity {
    /**
     * Source tag sent with most statistics actions from this screen.
     */
    private static final String STATISTIC_SOURCE_ID = "WelcomeActivity";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver4_welcome_for_register);
        final CheckBox dontShowWelcomeScreenAgainBox = (CheckBox) findViewById(R.id.welcome_lite_dontShowWelcomeScreenAgain);
        dontShowWelcomeScreenAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // The setting is stored inverted: checking the box saves false for
                // showwelcomescreen.
                SettingsManager.setBooleanProperty("showwelcomescreen", !dontShowWelcomeScreenAgainBox.isChecked());
            }
        });
    }

    /**
     * Called by buttons in the welcome screen to select the mode of action.
     *
     * @param target The button that was clicked.
     */
    public void onClick(View target) {
        // Continue marks the welcome as not shown and closes; register opens the licence screen
        // and closes this one; the two link buttons open a URL and leave this screen open.
        switch (target.getId()) {
            case R.id.welcome_lite_use:
                MainActivity.setWelcomeShown(false);
                finish();
                break;
            case R.id.welcome_register_btn:
                FlurryManager.logAction("register", "welcome-btn");
                Intent intent = new Intent(this, LicenceActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.welcome_try:
                FlurryManager.logAction("try-free", STATISTIC_SOURCE_ID);
                IMplusActivity.openURL("market://details?id=de.evrizo.impluslite", this);
                break;
            case R.id.welcome_buy_online:
                FlurryManager.logAction("buy-online", STATISTIC_SOURCE_ID);
                IMplusActivity.openURL("http://imvendor.example/en/products/details.php?product=im&platform=android", this);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the registration entry handled in onOptionsItemSelected.
        if (!SettingsManager.isLicenced()) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.registration).setIcon(R.drawable.registration_btn);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids, so all of them count as handled.
        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("register", STATISTIC_SOURCE_ID);
                Intent in = new Intent(this, LicenceActivity.class);
                startActivity(in);
                finish();
                break;
            // The home button only closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
