/*
 * Tracks which device contacts the user has ticked in an invite list held by the adapter field,
 * which subclasses fill. checkAll writes a boolean tag into each contact and refreshes the list.
 * The getters and selectedItems scan the same adapter in row order and treat a contact as ticked
 * when its tag is Boolean.TRUE, then collect its name, phone number or email or count it.
 */
package de.evrizo.im.newvisual;

import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseInviteDialogFragment extends BaseDialogFragment {

	/**
	 * Set by subclasses once contacts are loaded; while it is null, checkAll does nothing and
	 * selectedItems returns 0.
	 */
	protected DeviceContactAdapter adapter;

	/**
	 * Check or uncheck all
	 * 
	 * @param check
	 */
	protected void checkAll(boolean check) {
		if (adapter != null) {
			final int size = adapter.getCount();
			for (int i = 0; i < size; i++) {
				DeviceContact contact = adapter.getItem(i);
				if (contact != null) {
					contact.setTag(check);
				}
			}

			// Redraws the rows so their checkboxes show the new tags.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Get all names that was checked on the list
	 */
	protected String[] getCheckedUsersNames() {
		List<String> contacts = new ArrayList<>();

		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			DeviceContact contact = adapter.getItem(i);
			if (contact != null) {
				if (contact.getTag() == Boolean.TRUE) {
					contacts.add(contact.getName());
				}
			}
		}

		String[] res = new String[contacts.size()];
		contacts.toArray(res);

		return res;
	}

	/**
	 * Get all phones of the checked users
	 */
	protected String getCheckedUsersPhones() {

		int checkedItems = 0;
		StringBuilder res = new StringBuilder();

		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			DeviceContact contact = adapter.getItem(i);
			if (contact != null) {
				if (contact.getTag() == Boolean.TRUE) {
					// Each number is followed by a comma, so phones 111 and 222 give "111,222,";
					// with nothing ticked the result is an empty string.
					res.append(contact.getPhoneNumber()).append(",");
					checkedItems++;
				}
			}
		}

		Logger.d("SMS Invite checked items:" + checkedItems);

		return res.toString();
	}

	protected int getContactsCountBySource(ArrayList<DeviceContact> contacts, DeviceContactSource source) {
		int count = 0;
		for (DeviceContact contact : contacts) {
			if (contact != null) {
				// Calling equals on source means contacts whose source is null simply don't match.
				if (source.equals(contact.getSource()) == true) {
					count++;
				}
			}
		}

		return count;
	}

	protected int selectedItems() {
		int selectde = 0;
		if (adapter != null) {
			int size = adapter.getCount();
			for (int i = 0; i < size; i++) {
				DeviceContact contact = adapter.getItem(i);
				if (contact != null) {
					if (contact.getTag() == Boolean.TRUE) {
						selectde++;
					}
				}
			}
		}

		return selectde;
	}
	
	/**
	 * Get all emails of the checked users
	 */
	protected String[] getCheckedUsersEmails() {
		List<String> contacts = new ArrayList<>();

		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			DeviceContact contact = adapter.getItem(i);
			if (contact != null) {
				if (contact.getTag() == Boolean.TRUE) {
					contacts.add(contact.getEmail());
				}
			}
		}

		// The result keeps adapter order; unticked rows and null items are skipped.
		String[] res = new String[contacts.size()];
		contacts.toArray(res);

		Logger.d("Email Invite checked items:" + contacts.size());

		return res;
	}
}
