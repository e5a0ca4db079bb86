/*
 * Starts the operator-check screen and polls until an alert dialog appears. It expects that dialog
 * to carry the invalid-subscriber message and the check not to count as passed.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The operator check, against an operator that does not know this subscriber. */
@RunWith(RobolectricTestRunner.class)
public class STCActivityTest {

	@Test
	public void unknownSubscriberIsRefused() throws Exception {
		STCActivity activity = Robolectric.buildActivity(STCActivity.class).setup().get();

		AlertDialog dialog = null;
		// Waits up to 100 rounds of 50 ms, about five seconds, idling the main looper in each
		// round so a result from another thread can show its dialog.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals(activity.getString(R.string.stc_invalid_msisdn), shadowOf(dialog).getMessage().toString());
		assertFalse(STCActivity.isPassedAllChecks());
	}
}
