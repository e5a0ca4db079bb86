package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The own status in the side menu opens the status list; a new status is kept and listed among the custom ones. */
@RunWith(RobolectricTestRunner.class)
public class StatusDialogLayoutTest {

	@Test
	public void sideMenuStatusOpensListAndNewStatusIsKept() {
		QaApp.account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		QaApp.idle();

		main.findViewById(R.id.left_drawer).findViewById(R.id.account_own_status).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.create_new_statuses).performClick();

		Intent edit = QaApp.nextStarted();
		assertEquals(EditGlobalStatusActivity.class.getName(), edit.getComponent().getClassName());
		EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.psm)).setText("At the lake");
		editor.findViewById(R.id.save_status_btn).performClick();
		assertTrue(editor.isFinishing());

		boolean kept = false;
		for (StoredStatus st : StatusManager.getInstance().getStatusesFromDB())
			kept |= "At the lake".equals(st.getText()) && st.getStatus() == 1;
		assertTrue(kept);

		main.findViewById(R.id.left_drawer).findViewById(R.id.account_own_status).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.manage_all_statuses).performClick();
		Intent manage = QaApp.nextStarted();
		CustomStatusesActivity statuses = Robolectric.buildActivity(CustomStatusesActivity.class, manage).setup().get();
		QaApp.idle();
		assertTrue(QaApp.texts(statuses.getWindow().getDecorView()).contains("At the lake"));
	}

	@Test
	public void editingAnAwayStatusKeepsItsKind() {
		QaApp.account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher()).setup().get();
		StatusManager.getInstance().storeStatus(new StoredStatus((byte) 2, "Out for lunch"));
		StoredStatus away = null;
		for (StoredStatus st : StatusManager.getInstance().getStatusesFromDB())
			if ("Out for lunch".equals(st.getText()))
				away = st;

		Bundle extras = new Bundle();
		extras.putLong(CustomStatusesActivity.PSM_EXTRAS_ID, away.getId());
		extras.putByte(CustomStatusesActivity.PSM_EXTRAS_STATUS, away.getStatus());
		extras.putString(CustomStatusesActivity.PSM_EXTRAS_TEXT, away.getText());
		EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class,
				new Intent(main, EditGlobalStatusActivity.class).putExtras(extras)).setup().get();
		((EditText) editor.findViewById(R.id.psm)).setText("Back at two");
		editor.findViewById(R.id.save_status_btn).performClick();

		boolean kept = false;
		for (StoredStatus st : StatusManager.getInstance().getStatusesFromDB())
			kept |= "Back at two".equals(st.getText()) && st.getStatus() == 2;
		assertTrue(kept);
	}
}
