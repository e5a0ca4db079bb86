/*
 * Parses a user list into contact list elements. For each login it reuses the element already in
 * the app's contact list or creates and adds a new one, so parsing also changes that list.
 */
package de.evrizo.im.beep;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.URLEncoderDecoder;

import org.apache.commons.lang.StringUtils;

public class BeepUserListParser extends BeepInformationParser<ContactListElement> {

    public BeepUserListParser(char tr, String lgn) {
        super(tr, lgn);
    }

    @Override
    protected ContactListElement createObjectFromString(String contactAsString) {
        String[] users = URLEncoderDecoder.decode(contactAsString).split("\\|");

        String login = getFirstProperty(users);
        // Empty logins and the account's own login, compared ignoring case, give null, so parse
        // drops them.
        if (!StringUtils.isEmpty(login) && !StringUtils.equalsIgnoreCase(mLogin, login)) {
            String cleKey = ContactListElement.getCLEKey(trID, login, mLogin);
            ContactListElement clEl = IMplusApp.getContactList().getElement(cleKey);
            // An existing element is returned unchanged, and its name is not updated from the
            // second field.
            if (clEl == null) {
                clEl = new ContactListElement(trID, login, mLogin, true);
                clEl.setStatus((byte) 6, true);
                clEl.setName(getSecondProperty(users));
                clEl.setFromCL(false);
                IMplusApp.getContactList().addElement(clEl, true);
            }

            return clEl;
        }

        return null;
    }

}
