/*
 * Opens a chat, presses its smiley button and follows the smiley screen that the chat starts for a
 * result. pick() switches that screen to the named tab, finds the tab's fragment by its arguments,
 * clicks the first cell of its grid and feeds the result back to the chat. The test then expects
 * the message box to hold the first smiley of the transport, padded with a space on each side, and
 * the chosen tab to be saved as the selected one. The two empty shadow classes replace
 * Robolectric's own TabHost shadows so the real tab code runs.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TabHost;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.sicher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** The chat's smiley button: the picked smiley lands in the message box (rage faces are off). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SmilesTabsFragmentActivityTest.RealTabHost.class, SmilesTabsFragmentActivityTest.RealTabSpec.class })
public class SmilesTabsFragmentActivityTest {

	/** Robolectric's own TabHost shadow keeps tabs out of the TabWidget; these let the real one run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void smileyInsertedIntoTheChat() throws Exception {
		ChatTestSupport.gate();
		ContactListElement anna = ChatTestSupport.contact("+4917104", "Anna");
		ChatFragmentActivity chat = ChatTestSupport.open(ChatTestSupport.chat(anna, "hello"));

		// The first smiley of transport 'S' is the one expected in the first cell of the grid.
		SmileyItem smiley = SmileysManager.getSmileyItemsByTransport('S').get(0);
		pick(chat, SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG);
		// The box must hold exactly that smiley's text, with one space before and one after.
		assertEquals(" " + SmileysManager.getString('S', smiley) + " ", ChatFragment.getInstance().getMessageBox().getText().toString());

		assertEquals(SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG, SettingsManager.getSelectedSmileTabTag());
	}

	/** Smiley button, the tab, the first item; the result goes back to the chat. */
	private static void pick(ChatFragmentActivity chat, String tab) {
		chat.findViewById(R.id.message_smile_btn).performClick();
		// The chat starts the smiley screen for a result. The same request intent is used again
		// below to return that result.
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(14, request.requestCode);
		SmilesTabsFragmentActivity smiles = Robolectric.buildActivity(SmilesTabsFragmentActivity.class, request.intent).setup().get();
		ChatTestSupport.settle();
		TabHost host = (TabHost) smiles.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag(tab);
		ChatTestSupport.settle();
		GridView grid = null;
		// The tab's grid is found in the fragment whose arguments name the tab and whose view
		// exists. If no fragment matches, grid stays null and the click below throws.
		for (android.support.v4.app.Fragment f : smiles.getSupportFragmentManager().getFragments())
			if (f != null && f.getView() != null && f.getArguments() != null && tab.equals(f.getArguments().getString("selectedSmileTabTag")))
				grid = (GridView) f.getView().findViewById(R.id.smileGrid);
		// The first cell is clicked, which picks the smiley and closes the screen with RESULT_OK.
		grid.performItemClick(null, 0, 0);
		assertTrue(smiles.isFinishing());
		Intent result = shadowOf(smiles).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(smiles).getResultCode());
		// Hands the result to the chat as the system would. settle then lets the chat insert the
		// text before the box is read.
		shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, result);
		ChatTestSupport.settle();
	}
}
