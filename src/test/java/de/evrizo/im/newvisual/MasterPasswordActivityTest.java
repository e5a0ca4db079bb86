package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A passcode set as wizard step 5 sets it locks the app once its check interval has passed; its "forgot" link starts the support feedback. */
@RunWith(RobolectricTestRunner.class)
public class MasterPasswordActivityTest {

	@Test
	public void dueCheckLocksTheAppUntilThePasswordIsRight() {
		ChatTestSupport.contact("+4917105", "Anna");
		assertTrue(MasterPasswordManager.getInstance().changeMasterPassword("s3cret"));
		SettingsManager.setBooleanProperty("use_master_password", true);
		SettingsManager.setPasswordCheckTime(60000);
		SettingsManager.setLongProperty(SettingsManager.KEY_PASS_CHECK_TIME, System.currentTimeMillis() - 61000);

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		Intent lock = null;
		for (Intent i; (i = ChatTestSupport.nextStarted()) != null; )
			if (MasterPasswordActivity.class.getName().equals(i.getComponent().getClassName()))
				lock = i;
		MasterPasswordActivity activity = Robolectric.buildActivity(MasterPasswordActivity.class, lock).setup().get();
		EditText field = (EditText) activity.findViewById(R.id.mpwd_edittext);

		TextView forgot = (TextView) activity.findViewById(R.id.mpwd_support_hint_title);
		((Spanned) forgot.getText()).getSpans(0, forgot.length(), ClickableSpan.class)[0].onClick(forgot);
		assertEquals(activity.getString(R.string.acquiring_log_progress_dialog_message),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		activity.onBackPressed();
		field.setText("wrong");
		activity.findViewById(R.id.mpwd_enter_button).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mpwd_wrong_password_title).getVisibility());
		assertEquals("", field.getText().toString());

		field.setText("s3cret");
		activity.findViewById(R.id.mpwd_enter_button).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(MasterPasswordActivity.isNeeded());

		SettingsManager.setLongProperty(SettingsManager.KEY_PASS_CHECK_TIME, System.currentTimeMillis() - 59000);
		assertFalse(MasterPasswordActivity.isNeeded());
		SettingsManager.setPasswordCheckTime(-1);
		SettingsManager.setLongProperty(SettingsManager.KEY_PASS_CHECK_TIME, 0);
		assertFalse(MasterPasswordActivity.isNeeded());
	}
}
