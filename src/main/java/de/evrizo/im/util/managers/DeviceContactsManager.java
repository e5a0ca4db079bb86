/*
 * Reads the Android contacts provider to build lists of phone, email, WhatsApp-linked and hidden
 * device contacts, and loads their photos, while the loaders fill a shared
 * display-name-to-contact-id map used later for avatar lookup and BEEP tagging. Once register()
 * runs, the object also acts as a content observer and network listener: contact changes and BEEP
 * connections are debounced on the GUI handler for two seconds, then a single-thread executor
 * sends the BEEP contact list. While a BEEP contact list is arriving, change events are suppressed
 * and each received element whose name is in the map gets a custom IM data row carrying
 * BEEP_LABEL. unregister() undoes the registration and stops the executor.
 */
package de.evrizo.im.util.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

public class DeviceContactsManager extends ContentObserver {
	/**
	 * A singleton instance.
	 */
	private static final DeviceContactsManager instance = new DeviceContactsManager();

	/**
	 * An information about already loaded phone contacts that will be useful when loading an avatar of contact.
	 */
	private HashMap<String, Integer> lstContactIds = new HashMap<String, Integer>();

	/**
	 * Guards register() and unregister() so that each only takes effect once per cycle.
	 */
	private boolean isRegistered;
	private NetListener netListener;
	/**
	 * True while BEEP contact list elements are being received, so that onChange cancels the
	 * pending job instead of scheduling a new one; reset when the list ends.
	 */
	private boolean suppressEventsProcessing;
	/**
	 * Set when a BEEP connection finds the last full refresh older than a day. The job sends the
	 * list with !fullRefresh as its flag and then resets this to false.
	 */
	private boolean fullRefresh;

	private Handler guiThread;
	/**
	 * Holds the last submitted send job so that a newer trigger or a suppressed change event can
	 * cancel it.
	 */
	private Future updatePending;
	/**
	 * Created in register() and shut down in unregister(), so jobs run one at a time off the GUI
	 * thread.
	 */
	private ExecutorService updateThread;
	private Runnable updateTask;

	private static final int CONTACTS_ON_CHANGE_DELAY_MILLIS = 2000;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between full contact list refreshes.
	 */
	private final long timeDifference = 24 * 60 * 60 * 1000;

	/**
	 * Used as both the custom protocol and the label of the IM data rows this class writes, and as
	 * the match key when reading or deleting them.
	 */
	private static final String BEEP_LABEL = "sicher";
	
	/**
	 * A number must be strictly longer than this to be offered, so "12345" is dropped and "123456"
	 * is kept.
	 */
	private static final int MINIMUM_PHONE_NUMBER_LENGTH = 5;
	
	private static final String WHATSAPP_ACCOUNT_TYPE = "com.whatsapp";

	private DeviceContactsManager() {
		// No Handler is given, so onChange is not posted to a looper and runs on whatever thread
		// delivers the notification.
		super(null);
	}

	public static DeviceContactsManager getInstance() {
		return instance;
	}

	/**
	 * Counts contacts that have a phone number, limited to visible groups unless hidden groups are
	 * enabled in settings. It returns -1 on a null cursor or an error, and also when the cursor
	 * has no rows, so zero contacts reads as -1, not 0.
	 */
	public int getPhoneContactsCount() {
		Cursor cursor = null;
		try {
			Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
			String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
			if (!SettingsManager.getShowHiddenDeviceCLGroups()) {
				selection += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
			}
			cursor = IMplusApp.getInstance().getContentResolver().query(contactUri, null, selection, null, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					return cursor.getCount();
				}
			}
		} catch (Exception ex) {
			Logger.e("Loading device contacts count error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return -1;
	}

	/**
	 * Returns one entry per phone row, so a contact with two numbers appears twice. The rows come
	 * unlimited and in ascending order, and each row also records its name and id in
	 * lstContactIds.
	 */
	public ArrayList<DeviceContact> getAllContacts() {

		ArrayList<DeviceContact> res = new ArrayList<DeviceContact>();

		Cursor cursor = null;
		try {
			cursor = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, false);

			if (cursor == null) {
				Logger.w("getAllContacts cursor is null");
				return res;
			}

			while (cursor.moveToNext()) {
				int cid = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

				res.add(new DeviceContact(cid, displayName, phoneNumber, null, null));
				lstContactIds.put(displayName, cid);

				// Yields on every row so that long scans give other threads a turn.
				Thread.yield();
			}
		} catch (Exception ex) {
			Logger.e("Loading device contacts error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;

	}

	/**
	 * Asks the provider for limit * 3 rows (limit 10 gives LIMIT 30) because many rows are
	 * filtered out. It keeps the first row for each address, skips rows with no name or whose name
	 * equals the address, and returns as soon as limit entries are collected. Result order comes
	 * from HashMap.values() and is not the query order.
	 */
	public ArrayList<DeviceContact> getEmailContacts(int limit) {

		HashMap<String, DeviceContact> res = new HashMap<String, DeviceContact>(limit);

		Cursor cursor = null;
		try {
			cursor = getRawEmailContacts(IMplusApp.getInstance().getContentResolver(), limit * 3);

			if (cursor == null) {
				Logger.w("getEmailContacts cursor is null");
				return new ArrayList<DeviceContact>(res.values());
			}

			while (cursor.moveToNext()) {
				int cid = cursor.getInt(cursor.getColumnIndex(Email.CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
				String email = cursor.getString(cursor.getColumnIndex(Email.DATA1));
				
				if (StringUtils.isNotEmpty(name) && !StringUtils.equals(email, name) && !res.containsKey(email)) {
					res.put(email, new DeviceContact(cid, name, null, email, Boolean.valueOf(false), DeviceContactSource.EMAIL, null));
					
					if (res.size() >= limit) {
						return new ArrayList<DeviceContact>(res.values());
					}
				}

				// Runs for every row, including skipped ones, so the id map also learns names that
				// were not added to the result.
				lstContactIds.put(name, cid);

				Thread.yield();
			}
		} catch (Exception ex) {
			Logger.e("Loading Email contacts error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return new ArrayList<DeviceContact>(res.values());

	}	

	/**
	 * Fills up to limit entries in three passes, each keyed by phone number: first the phones of
	 * WhatsApp raw contacts, then starred phone rows, then phone rows whose contact has a photo.
	 * Numbers already in lst, duplicates and short numbers are skipped, and each pass stops once
	 * limit is reached.
	 */
	public ArrayList<DeviceContact> getSMSContacts(ArrayList<ContactListElement> lst, int limit) {

		HashMap<String, DeviceContact> res = new HashMap<String, DeviceContact>(limit);

		Cursor cursor = null;
		Cursor cursorWhatsapp = null;
		try {
			// add WhatsApp contacts
			Logger.d("loading WhatsApp contacts...");
			cursorWhatsapp = getWhatsAppContacts(IMplusApp.getInstance().getContentResolver(), -1);
			while (cursorWhatsapp.moveToNext()) {
				int cid = cursorWhatsapp.getInt(cursorWhatsapp.getColumnIndex(RawContacts.CONTACT_ID));
				res = addContactById(cid, res, lst, limit);
				Thread.yield();
			}
			Logger.d(res.size() + " contacts found");
			
			if (res.size() >= limit) {
				return new ArrayList<DeviceContact>(res.values());
			}
			
			// The isFirst flag sorts starred, most contacted and higher photo id rows first, so
			// early rows are the likeliest picks.
			cursor = getPhoneContacts(IMplusApp.getInstance().getContentResolver(), -1, true);

			if (cursor == null) {
				Logger.w("getSMSContacts cursor is null");
				return new ArrayList<DeviceContact>(res.values());

			}

			if (res.size() < limit) {
				Logger.d("loading starred contacts");
				res = addContacts(cursor, res, lst, limit, true, false);
				Logger.d(res.size() + " contacts found");				
				if (res.size() < limit) {
					
					if (res.size() < limit) {
						Logger.d("loading contacts with avatars");
						// Rewinds the cursor so the photo pass scans every row again after the
						// starred pass consumed it.
						cursor.moveToPosition(-1);
						res = addContacts(cursor, res, lst, limit, false, true);
						Logger.d(res.size() + " contacts found");
					}
				}
			}
		} catch (Exception ex) {
			Logger.e("Loading SMS contacts error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursorWhatsapp != null) {
				cursorWhatsapp.close();
			}
		}

		return new ArrayList<DeviceContact>(res.values());
	}

	/**
	 * Lists phone rows outside visible groups. It runs one extra raw contact query per row to get
	 * the account name, which is "" when none is found.
	 */
	public ArrayList<DeviceContact> getHiddenContacts() {

		ArrayList<DeviceContact> res = new ArrayList<DeviceContact>();

		Cursor cursor = null;
		try {
			cursor = getHiddenPhoneContacts(IMplusApp.getInstance().getContentResolver());

			if (cursor == null) {
				Logger.w("getHiddenContacts cursor is null");
				return res;
			}

			while (cursor.moveToNext()) {
				int cid = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String accountName = getContactAccountName(cid, IMplusApp.getInstance().getContentResolver());

				res.add(new DeviceContact(cid, displayName, phoneNumber, null, accountName));
				lstContactIds.put(displayName, cid);

				Thread.yield();
			}
		} catch (Exception ex) {
			Logger.e("Loading device contacts error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;

	}

	/**
	 * An id of -1 means the caller has no contact id. The name is then resolved through
	 * lstContactIds, or, if absent, by a provider query on the name. For example, id -1 with a
	 * name cached as 42 loads contact 42's photo.
	 */
	public Bitmap loadContactPhoto(int id, String displayName) {

		// fast avatar load from cached contact ids
		if (id == -1) {
			if (!lstContactIds.containsKey(displayName)) {
				Logger.d("contacts device id=-1, so avatar will be loaded by name: " + displayName);
				return loadContactPhotoByName(displayName);
			} else {
				id = lstContactIds.get(displayName);

				Logger.d("contacts device id=-1, but id found in already loaded contacts: " + id + ", name: " + displayName);
			}
		}

		if (id == -1) {
			return null;
		}

		return loadContactPhoto(id);
	}

	/**
	 * Empties the name-to-id map. It is called when a BEEP contact list ends, so later lookups
	 * need a loader to run again.
	 */
	public void Clear() {
		lstContactIds.clear();
	}

	/**
	 * Returns the _ID of the first contact whose display name matches exactly, or -1 when nothing
	 * matches or the query fails.
	 */
	public int getContactId(String displayName) {
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.Contacts._ID };
		String selection = PhoneLookup.DISPLAY_NAME + " = ?";

		int cid = -1;

		Cursor cursor = null;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(contactUri, projection, selection, new String[] { displayName }, null);

			if (cursor == null) {
				Logger.w("getContactId cursor is null");
				return cid;
			}

			if (cursor.moveToNext()) {
				cid = cursor.getInt(cursor.getColumnIndex(PhoneLookup._ID));
			}
		} catch (Exception ex) {
			Logger.e("Loading device contact by name error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return cid;
	}

	/**
	 * Appends the URI-encoded number to the contacts filter URI and reports true if the provider
	 * returns at least one row. Errors and a null cursor give false.
	 */
	public static boolean isContactExist(String number) {
		String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };

		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(number));

		Cursor cursor = null;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(contactUri, projection, null, null, null);

			if (cursor == null) {
				Logger.w("isContactExist cursor is null");
				return false;
			}

			if (cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception ex) {
			Logger.e("Loading device contacts error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * openContactPhotoInputStream returns null when the contact has no photo, so the result is
	 * null in that case. Decode or I/O errors are logged and also give null.
	 */
	private Bitmap loadContactPhoto(int id) {
		Bitmap res = null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(IMplusApp.getInstance().getContentResolver(), uri);
			if (input != null) {
				res = BitmapFactory.decodeStream(input);
				input.close();
			}
		} catch (Exception e) {
			Logger.w("Error in loadContactPhoto()", e);
		}
		return res;
	}

	/**
	 * Several contacts may share a name, so it tries each match with a phone number in turn and
	 * returns the first photo found.
	 */
	private Bitmap loadContactPhotoByName(String displayName) {
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.Contacts._ID };
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + PhoneLookup.DISPLAY_NAME + " = ?";

		Bitmap res = null;

		Cursor cursor = null;
		try {
			cursor = IMplusApp.getInstance().getContentResolver().query(contactUri, projection, selection, new String[] { displayName }, null);

			if (cursor == null) {
				Logger.w("getContactId cursor is null");
				return null;
			}

			while (cursor.moveToNext()) {
				int cid = cursor.getInt(cursor.getColumnIndex(PhoneLookup._ID));
				res = loadContactPhoto(cid);
				if (res != null) {
					break;
				}
			}
		} catch (Exception ex) {
			Logger.e("Loading device contact by name error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}

	/**
	 * Returns all phone data rows with contact id, name, starred flag and number. A positive limit
	 * is appended as a LIMIT clause to the sort order string, and -1 means no limit. With isFirst,
	 * the order reads "starred DESC, times_contacted DESC, photo_id DESC".
	 */
	private Cursor getPhoneContacts(ContentResolver cr, int limit, boolean isFirst) {

		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, PhoneLookup.DISPLAY_NAME,
				ContactsContract.Contacts.STARRED, Phone.NUMBER };
		String selection = null;
		String order = ContactsContract.Contacts.STARRED + (isFirst ? " DESC" : " ASC") + ", "
				+ ContactsContract.Contacts.TIMES_CONTACTED + (isFirst ? " DESC" : " ASC") + ", "
				+ ContactsContract.Contacts.PHOTO_ID + (isFirst ? " DESC" : " ASC");
		
		if (limit > 0) {
			order += " LIMIT " + limit;
		}

		return cr.query(contactUri, projection, selection, null, order);
	}

	/**
	 * Phone rows whose contact is not in a visible group, in provider default order.
	 */
	private Cursor getHiddenPhoneContacts(ContentResolver cr) {

		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, PhoneLookup.DISPLAY_NAME,
				ContactsContract.Contacts.STARRED, Phone.NUMBER, RawContacts.ACCOUNT_NAME };
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 0";

		return cr.query(contactUri, projection, selection, null, null);
	}

	private Cursor getRawEmailContacts(ContentResolver cr, int limit) {
		
		Uri contactUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

		String[] projection = new String[] { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA1 };
		String selection = null;
		// The display name is the leading sort key, so starred state and contact count only order
		// rows that share a name.
		String order = Email.DISPLAY_NAME + " DESC, " + Email.STARRED + " DESC, " + Email.TIMES_CONTACTED + " DESC";
		if (limit > 0) {
			order += " LIMIT " + limit;
		}
		
		return cr.query(contactUri, projection, selection, null, order);
	}

	/**
	 * Raw contacts whose account type is WhatsApp's. Only the contact id is used by the caller,
	 * which then looks up that contact's phones.
	 */
	private Cursor getWhatsAppContacts(ContentResolver cr, int limit) {
		
		Uri contactUri = RawContacts.CONTENT_URI;

		String[] projection = new String[] { RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE };
		
		String order = RawContacts.ACCOUNT_NAME + " DESC";
		if (limit > 0) {
			order += " LIMIT " + limit;
		}
		
		String selection = RawContacts.ACCOUNT_TYPE + "=?";
		String[] selectionArgs = new String[] { WHATSAPP_ACCOUNT_TYPE };

		return cr.query(contactUri, projection, selection, selectionArgs, order);
	}
	
	/**
	 * Adds rows from the cursor to res, and returns the same map after changing it. Rows fail the
	 * filter when unstarred in starred mode, or when no photo decodes in photo mode, which costs
	 * one photo decode per candidate. Entries are tagged STARRED or PICTURE by mode, and the
	 * method returns once res holds limit entries.
	 */
	private HashMap<String, DeviceContact> addContacts(Cursor cursor, HashMap<String, DeviceContact> res,
			ArrayList<ContactListElement> lst, int limit, boolean onlyStarred, boolean onlyWithPicture) {

		if (cursor == null) {
			Logger.w("addContacts cursor is null");
			return res;
		}

		while (cursor.moveToNext()) {
			int cid = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			String displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			boolean starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0;
			String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

			if ((onlyStarred && !starred) || (onlyWithPicture && loadContactPhoto(cid) == null)) {
				continue;
			}

			// The conditions are checked in this order: the number is not in the contact list, not
			// already collected, and longer than the minimum length.
			if (!containsInCL(lst, phoneNumber) && !res.containsKey(phoneNumber) && phoneNumber.length() > MINIMUM_PHONE_NUMBER_LENGTH) {
				res.put(phoneNumber, new DeviceContact(cid, displayName, phoneNumber,
						onlyStarred ? DeviceContactSource.STARRED : DeviceContactSource.PICTURE, null));
				if (res.size() >= limit) {
					return res;
				}
			}

			Thread.yield();
		}

		return res;
	}

	/**
	 * Queries every phone row of one contact and adds each number under the same rules as
	 * addContacts, tagged WHATSAPP. It mutates and returns res, stopping at limit.
	 */
	private HashMap<String, DeviceContact> addContactById(int cid, HashMap<String, DeviceContact> res,
			ArrayList<ContactListElement> lst, int limit) {
		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, Phone.NUMBER };
		String selection = Phone.CONTACT_ID + " = ?";

		Cursor phones = IMplusApp.getInstance().getContentResolver()
				.query(contactUri, projection, selection, new String[] { String.valueOf(cid) }, null);
		
		String displayName, phoneNumber;
		try {
			while (phones.moveToNext()) {
				displayName = phones.getString(phones.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				
				if (!containsInCL(lst, phoneNumber) && !res.containsKey(phoneNumber) && phoneNumber.length() > MINIMUM_PHONE_NUMBER_LENGTH) {
					res.put(phoneNumber, new DeviceContact(cid, displayName, phoneNumber, DeviceContactSource.WHATSAPP, null));
					if (res.size() >= limit) {
						return res;
					}
				} else {
					Logger.d("ignored");
				}
				
				Thread.yield();
			}
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return res;
	}
	
	/**
	 * A linear scan comparing the raw number string exactly with each element's two ids. Numbers
	 * that differ only in formatting, such as spaces or a prefix, do not match.
	 */
	private boolean containsInCL(ArrayList<ContactListElement> lst, String phoneNumber) {
		for (ContactListElement cle : lst) {
			if (StringUtils.equals(cle.getID(), phoneNumber) || StringUtils.equals(cle.getID2(), phoneNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers for changes under the contacts lookup URI, including descendants. It also installs
	 * a transport listener, takes the app handler, and creates the executor and the debounced
	 * update task. A second call does nothing until unregister() runs.
	 */
	public void register() {
		if (!isRegistered) {
			IMplusApp.getInstance().getContentResolver()
					.registerContentObserver(ContactsContract.Contacts.CONTENT_LOOKUP_URI, true, this);

			netListener = new NetListener() {

				@Override
				public void connectionSuccessful(char tr, String contactId, byte status) {
					if (TransportDescriptor.isBeep(tr)) {
						Logger.d("new BEEP transport has been connected.");

						// updateByTime is true when no full refresh was ever recorded (0) or the
						// last one is over a day old. For example, 25 hours ago gives true and 2
						// hours ago gives false.
						long fullRefreshMillis = SettingsManager.getLastBeepFullRefreshCLDate();
						boolean updateByTime = fullRefreshMillis == 0
								|| (fullRefreshMillis + timeDifference) < System.currentTimeMillis();

						boolean delayedUpdate = "1".equals(SettingsManager.getStringProperty("deviceclupdatedelayed", "0"));

						Logger.d("updateByTime = " + updateByTime + ", delayedUpdate = " + delayedUpdate);

						// An update is scheduled only if a delayed update is pending, or if on
						// Wi-Fi and a day has passed. For example, a pending flag on mobile with a
						// refresh 2 hours ago schedules an incremental send and clears the flag.
						if (delayedUpdate || ConnectivityReceiver.isWifiConnection()) {

							if (updateByTime || delayedUpdate) {
								fullRefresh = updateByTime;

								// Removing the callback before posting collapses repeated triggers
								// into one run two seconds after the last one.
								guiThread.removeCallbacks(updateTask);
								guiThread.postDelayed(updateTask, CONTACTS_ON_CHANGE_DELAY_MILLIS);

								if (delayedUpdate) {
									SettingsManager.setStringProperty("deviceclupdatedelayed", "0");
								}
							}

						} else {
							Logger.d("updateByTime rejected. not wifi connection.");
						}
					}
				}

				/** stack add here only beep contacts */
				@Override
				public void contactListElementReceived(ContactListElement cle) {
					if (TransportDescriptor.isBeep(cle.getTransport())) {
						suppressEventsProcessing = true;

						int id = getIdInDeviceCLStore(cle.getName());
						if (id != -1) {
							cle.setIdInDeviceCLStore(id);
							addOrUpdateBeepData(cle.getIdInDeviceCLStore(), cle.getID());
						}
					}
				}

				/** clear stack here */
				@Override
				public void contactListElementEndReceived(TransportDescriptor tr) {
					if (tr.isBeep()) {
						suppressEventsProcessing = false;

						Clear();
					}
				}

			};

			IMplusApp.getTransport().addNetListener(netListener);

			guiThread = IMplusApp.mHandler;
			updateThread = Executors.newSingleThreadExecutor();

			updateTask = new Runnable() {

				@Override
				public void run() {

					if (IMplusApp.getTransport().isBeepAccountExist()) {
						if (updatePending != null) {
							updatePending.cancel(true);
						}

						try {
							updatePending = updateThread.submit(new Runnable() {

								@Override
								public void run() {
									Logger.d("Update contacts job: checking if we need to resend CL to gate");

									Vector<TransportDescriptor> trsList = IMplusApp.getTransport().getBeepDescriptors();

									// Only the first BEEP descriptor's login and transport id are
									// used for the send.
									if (trsList.size() > 0) {
										String login = trsList.firstElement().getLogin();
										char tr = trsList.firstElement().getTrID();
										IMplusApp.getTransport().sendBeepContactList(tr, login, !fullRefresh, "device-contacts-manager");
										fullRefresh = false;
									} else {
										Logger.d("Update contacts job: trsList is empty, ignoring update");
									}
								}

							});
						} catch (RejectedExecutionException ex) {
							Logger.w("update contacts task rejected", ex);
						}
					}
				}

			};

			isRegistered = true;

			Logger.d("device CL events listener registered");
		}
	}

	/**
	 * shutdownNow stops the current executor for good, so a later register() creates a fresh one.
	 */
	public void unregister() {
		if (isRegistered) {

			IMplusApp.getInstance().getContentResolver().unregisterContentObserver(this);
			IMplusApp.getTransport().removeNetListener(netListener);

			guiThread.removeCallbacks(updateTask);
			updateThread.shutdownNow();

			isRegistered = false;

			Logger.d("device CL events listener Unregistered");
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Logger.i("Received deviceContactsOnChange() event");

		if (suppressEventsProcessing) {
			Logger.i("event supressed");

			if (updatePending != null) {
				updatePending.cancel(true);
			}

		} else if (IMplusApp.getTransport().isBeepConnected()) {
			fullRefresh = false;

			guiThread.removeCallbacks(updateTask);
			guiThread.postDelayed(updateTask, CONTACTS_ON_CHANGE_DELAY_MILLIS);
		} else {
			Logger.d("BEEP is not connected, delaying CL sync");

			SettingsManager.setStringProperty("deviceclupdatedelayed", "1");
		}

	}

	/**
	 * Returns the cached contact id for the name, or -1 when the name has not been loaded.
	 */
	private int getIdInDeviceCLStore(String displayName) {
		if (lstContactIds.containsKey(displayName)) {
			return lstContactIds.get(displayName);
		} else {
			return -1;
		}
	}

	/**
	 * Writes a BEEP IM row for the first raw contact of id only when that raw contact has no row
	 * with the BEEP protocol yet. The test below reduces to "a row exists": an existing "123"
	 * stays unchanged even when phoneNomber is "456". A query error returns without writing.
	 */
	private void addOrUpdateBeepData(int id, String phoneNomber) {
		if ((id != -1) && !StringUtils.isEmpty(phoneNomber)) {
			ContentResolver contentResolver = IMplusApp.getInstance().getContentResolver();

			int rawid = getRawIdByContactId(id, contentResolver);
			if (rawid != -1) {
				Cursor cursor = null;
				String data1 = "";
				try {
					cursor = contentResolver.query(Data.CONTENT_URI, new String[] { Data._ID, Im.DATA }, Data.RAW_CONTACT_ID + "=? AND "
							+ Im.CUSTOM_PROTOCOL + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'", new String[] {
							String.valueOf(rawid), BEEP_LABEL }, null);

					if (cursor.moveToFirst()) {
						int _id = cursor.getInt(0);
						data1 = cursor.getString(1);
						Logger.d("addOrUpdateBeepData - get nomer for id = " + id + ", it is " + data1 + ", rawid = " + _id);
					}
				} catch (Exception e) {
					Logger.d("addOrUpdateBeepData error:" + e.getMessage());

					return;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				boolean isNotExist = StringUtils.isEmpty(data1);
				boolean isEqualNumber = StringUtils.equals(data1, phoneNomber);

				if ((!isNotExist && isEqualNumber) || (!isNotExist && !isEqualNumber)) {
					return;
				}
				insertBeepData(contentResolver, phoneNomber, rawid);
			}
		}
	}

	/**
	 * Applies a single insert as a batch: an IM row of custom type and custom protocol whose data
	 * is the number and whose label and custom protocol are BEEP_LABEL. Failures are only logged.
	 */
	private void insertBeepData(ContentResolver contentResolver, String phoneNomber, int rawid) {
		ArrayList<ContentProviderOperation> op_add = new ArrayList<ContentProviderOperation>();
		op_add
				.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawid).withValue(Data.MIMETYPE,
						Im.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
						.withValue(Im.DATA, phoneNomber).withValue(Im.LABEL, BEEP_LABEL).withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
								ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM).withValue(Im.CUSTOM_PROTOCOL, BEEP_LABEL).build());
		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY, op_add);
		} catch (RemoteException e) {
			Logger.d("insertBeepData - RemoteException " + e.getMessage());
		} catch (OperationApplicationException e) {
			Logger.d("insertBeepData - OperationApplicationException " + e.getMessage());
		}
	}

	/**
	 * Returns the _ID of the first raw contact linked to the contact, or -1 when there is none or
	 * the query fails.
	 */
	private int getRawIdByContactId(int id, ContentResolver contentResolver) {
		Cursor rawContCursor = null;
		int rawid = -1;
		try {
			String[] projection = { RawContacts._ID, RawContacts.CONTACT_ID };
			rawContCursor = contentResolver.query(RawContacts.CONTENT_URI, projection, RawContacts.CONTACT_ID + " = ?", new String[] { Integer
					.toString(id) }, null);
			if (rawContCursor.moveToFirst()) {
				rawid = rawContCursor.getInt(0);
				Logger.d("get raw_id for id = " + id + ", it is " + rawid);
			}
		} catch (Exception e) {
			Logger.d("get raw_id failed for id=" + id + ", " + e.getMessage());

			return -1;
		} finally {
			if (rawContCursor != null) {
				rawContCursor.close();
			}
		}
		// Any negative id read from the row is also reported as -1.
		if (rawid < 0) {
			Logger.d("get raw_id failed for id=" + id + " - can't find");
			rawid = -1;
		}
		return rawid;
	}

	/**
	 * Returns the account name of the first raw contact of the contact, or "" when none is found
	 * or the query fails.
	 */
	private String getContactAccountName(int id, ContentResolver contentResolver) {
		Cursor rawContCursor = null;
		try {
			String[] projection = { RawContacts.ACCOUNT_NAME };
			rawContCursor = contentResolver.query(RawContacts.CONTENT_URI, projection, RawContacts.CONTACT_ID + " = ?", new String[] { Integer
					.toString(id) }, null);
			if (rawContCursor.moveToFirst()) {
				return rawContCursor.getString(0);
			}
		} catch (Exception e) {
			Logger.d("get accoutn name failed for id=" + id + ", " + e.getMessage());
		} finally {
			if (rawContCursor != null) {
				rawContCursor.close();
			}
		}
		return "";
	}

	/**
	 * Deletes every IM data row with the BEEP custom protocol across all contacts in one batch.
	 * Any failure is only logged.
	 */
	public void clearAllBeepData() {
		ContentResolver contentResolver = IMplusApp.getInstance().getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.MIMETYPE + "= ? and " + Im.CUSTOM_PROTOCOL + "= ?", new String[] {
				Im.CONTENT_ITEM_TYPE, BEEP_LABEL }).build());
		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Logger.d("An exception occurred when deleting all IM field of Contact.");
		}
	}
}
