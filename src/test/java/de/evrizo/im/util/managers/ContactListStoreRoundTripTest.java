package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.model.ContactListElement;

/** Beep contacts stored at the end of the contact list come back under the same keys. */
@RunWith(RobolectricTestRunner.class)
public class ContactListStoreRoundTripTest {

	@Test
	public void storedContactsComeBackUnderTheirKeys() {
		ContactListStore store = ContactListStore.getInstance();
		store.createBeepTable();
		// one contact the gate sent with nothing but its id: no name, psm, group or id2
		ContactListElement bare = new ContactListElement('S', "+49-170", "me", true);
		ContactListElement ann = new ContactListElement('S', "ann", "me", "Ann", (byte) 1, "friends", true, false);
		store.storeContacts(new ArrayList<ContactListElement>(Arrays.asList(bare, ann)), 'S', "me");

		Map<String, ContactListElement> back = new HashMap<String, ContactListElement>();
		for (ContactListElement cle : store.getContactListElementsFromDB('S', "me")) {
			back.put(cle.getKey(), cle);
		}
		assertEquals(2, back.size());
		assertNotNull(back.get(bare.getKey()));
		assertEquals("+49-170", back.get(bare.getKey()).getName());
		assertEquals("Ann", back.get(ann.getKey()).getName());
		assertEquals("friends", back.get(ann.getKey()).getGroupID());
	}
}
