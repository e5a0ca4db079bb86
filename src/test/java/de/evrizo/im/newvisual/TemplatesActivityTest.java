/*
 * Opens a chat with a seeded contact, picks Templates from the chat's options menu, adds a
 * template in TemplatesActivity's edit dialog and picks it from the list. The picked text must end
 * up in ChatFragment's message box. Each Intent the app starts is taken from
 * ChatTestSupport.nextStarted and built with an ActivityController. The chat controller is paused
 * and stopped while the templates screen is in front, then given the returned Intent and
 * restarted, as a real switch between screens would do.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Templates from the chat menu: create one, pick it, and it lands in the chat's message box. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesActivityTest {

	@Test
	public void createdTemplatePickedIntoTheChat() throws Exception {
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917103", "Anna");
		DialogContent dialog = ChatTestSupport.chat(anna, "hello");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Bundle open = new Bundle();
		open.putString(ChatFragment.DIALOG_ID, dialog.getDialogKey());
		// The Intent returned here is discarded, so the next nextStarted call yields the chat
		// Intent that setTab starts.
		ChatTestSupport.nextStarted();
		main.setTab("chat", open);
		ActivityController<ChatFragmentActivity> chat = Robolectric.buildActivity(ChatFragmentActivity.class, ChatTestSupport.nextStarted()).setup();
		ChatTestSupport.settle();

		chat.get().onOptionsItemSelected(new RoboMenuItem(R.id.menuTemplates));
		Intent templatesIntent = ChatTestSupport.nextStarted();
		assertEquals(TemplatesActivity.class.getName(), templatesIntent.getComponent().getClassName());
		chat.pause().stop();
		ActivityController<TemplatesActivity> templates = Robolectric.buildActivity(TemplatesActivity.class, templatesIntent).setup();
		// Item id 0 is passed straight to onOptionsItemSelected without inflating a menu; the test
		// expects it to open the edit dialog fetched on the next line.
		templates.get().onOptionsItemSelected(new RoboMenuItem(0));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("On my way");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChatTestSupport.settle();
		assertTrue(TemplateManager.getTemplatesFromDB().contains("On my way"));

		ListView list = (ListView) templates.get().findViewById(R.id.templatesList);
		// at stays -1 if the template is not listed, and with duplicates the last matching
		// position wins.
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("On my way".equals(list.getAdapter().getItem(i)))
				at = i;
		// The click passes no view and uses the position as the id; picking an item must finish
		// the templates screen.
		list.performItemClick(null, at, at);
		assertTrue(templates.get().isFinishing());
		templates.pause().stop();

		// The chat receives the Intent started when the template was picked, then goes through
		// restart, start and resume, which is how the picked text reaches the message box.
		chat.newIntent(ChatTestSupport.nextStarted()).restart().start().resume();
		ChatTestSupport.settle();
		// The expected text ends with a space after the template.
		assertEquals("On my way ", ChatFragment.getInstance().getMessageBox().getText().toString());
	}
}
