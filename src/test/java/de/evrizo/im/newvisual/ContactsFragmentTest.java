package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.sicher.R;
import de.evrizo.sicher.SuggestionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 33-34: the contacts tab of the main screen, a contact's chat, its context menu and info screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

	private MainActivity main;
	private ListView list;

	private ContactListElement openContacts() throws Exception {
		// a removal is sent to the gate: the stand-in's
		ChatTestSupport.gate();
		QaApp.account();
		ContactListElement anna = QaApp.contact("+4917011", "Anna");
		QaApp.contact("+4917012", "Bert");
		main = Robolectric.buildActivity(MainActivity.class, QaApp.launcher().putExtra("open_tab", MainActivity.CONTACTS_ID)).setup().get();
		QaApp.idle();
		list = (ListView) main.findViewById(android.R.id.list);
		return anna;
	}

	private int rowOf(ContactListElement cle) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof ContactRow && cle.getKey().equals(((ContactRow) row).getKey()))
				return i;
		}
		throw new AssertionError(cle.getName() + " not listed");
	}

	private void contextItem(int id, final int position) {
		ContactsFragment fragment = (ContactsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		fragment.onContextItemSelected(new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void tapOnAContactOpensItsChat() throws Exception {
		ContactListElement anna = openContacts();

		int row = rowOf(anna);
		list.performItemClick(null, row, row);

		Intent chat = QaApp.nextStarted();
		assertEquals(ChatFragmentActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(DialogContent.generateDialogKey(anna, anna.getKey()), chat.getStringExtra(ChatFragment.DIALOG_ID));
	}

	@Test
	public void contextMenuFavoursBlocksShowsInfoAndRemoves() throws Exception {
		ContactListElement anna = openContacts();

		contextItem(R.id.menuContextAddToFavorites, rowOf(anna));
		assertTrue(anna.getIsFavorite());

		contextItem(R.id.menuContextBlockContact, rowOf(anna));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QaApp.idle();
		assertTrue(anna.isBlocked());
		assertTrue(QaApp.texts(list), QaApp.texts(list).contains(main.getString(R.string.blocked_contact_msg)));

		contextItem(R.id.menuContextUserInfo, rowOf(anna));
		Intent info = QaApp.nextStarted();
		ContactInfoActivity screen = Robolectric.buildActivity(ContactInfoActivity.class, info).setup().get();
		assertTrue(QaApp.texts(screen.getWindow().getDecorView()).contains("Anna"));
		screen.findViewById(R.id.nickname).performClick();
		assertTrue(!anna.getIsFavorite());

		contextItem(R.id.menuContextRemoveContact, rowOf(anna));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QaApp.idle();
		assertTrue(!anna.isVisibleInCL());
		assertTrue(SuggestionProvider.getContactsByQuery("anna").isEmpty());
	}

	@Test
	public void aReopenedContactsTabKeepsFollowingTheListAfterASettingChanges() throws Exception {
		QaApp.account();
		QaApp.contact("+4917011", "Anna");
		Intent contacts = QaApp.launcher().putExtra("open_tab", MainActivity.CONTACTS_ID);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, contacts).setup();
		QaApp.idle();
		first.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, contacts).setup().get();
		QaApp.idle();
		list = (ListView) main.findViewById(android.R.id.list);

		Preferences.fireSettingsChanged("compactmode");
		QaApp.idle();
		ContactListElement bert = QaApp.contact("+4917012", "Bert");
		QaApp.idle();
		rowOf(bert);
		// the list on screen was told of the new row
		assertEquals(list.getAdapter().getCount(), list.getCount());
	}
}
