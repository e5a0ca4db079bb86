package de.evrizo.sicher;

import static org.junit.Assert.assertEquals;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact search behind the search screen and its suggestions: what matches and in which order. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {

	private static ContactListElement add(String id, String name, int status) {
		ContactListElement cle = new ContactListElement('S', id, "+4917000", true);
		cle.setName(name);
		cle.setStatus((byte) status, false);
		IMplusApp.getContactList().addElement(cle, true);
		return cle;
	}

	@Test
	public void nameStartsRankOverIdMatchesOverInnerMatchesAndOnlineBreaksTies() {
		add("+491", "Joann", 6);
		add("ann5", "Zed", 6);
		add("+493", "Anne", 6);
		add("+494", "Bob", 6);
		add("+495", "Anna", 6).setVisibleInCL(false);

		assertEquals("[Anne, Zed, Joann]", names(SuggestionProvider.getContactsByQuery("ann")));

		IMplusApp.getContactList().get(ContactListElement.getCLEKey('S', "+491", "+4917000")).setStatus((byte) 1, false);
		assertEquals("[Anne, Joann, Zed]", names(SuggestionProvider.getContactsByQuery("ann")));
	}

	private static String names(List<ContactListElement> found) {
		List<String> n = new ArrayList<String>();
		for (ContactListElement cle : found)
			n.add(cle.getName());
		return n.toString();
	}
}
