package de.evrizo.im.newvisual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.BeepAccountCreator;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.managers.SettingsManager;

import org.robolectric.RuntimeEnvironment;

/** The app as the wizard leaves it: a Beep account +4917000 with contacts; screens started, texts shown. */
public class QaApp {

	public static final String ME = "+4917000";

	public static void account() {
		BeepAccountCreator creator = BeepAccountCreator.getInstance();
		creator.createNewBeepAccount('S', ME, "DE", true);
		creator.setLogin(ME);
		creator.setState((byte) 9);
		creator.saveAccount();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
	}

	/** A contact of the account, added as the login's contact list adds it. */
	public static ContactListElement contact(String id, String name) {
		ContactListElement cle = new ContactListElement('S', id, ME, true);
		cle.setName(name);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}

	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper, also for what worker threads post to it meanwhile. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String texts(View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof TextView)
			s.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}
}
