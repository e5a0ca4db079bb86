/*
 * Manages user avatars. A menu click picks an image from the gallery or camera or asks to remove
 * the avatar, and the activity result is turned into an upload job on a single-thread queue. The
 * account for that job is remembered by manageAvatarClick, so that call must come before
 * processMediaResult or processCropResult. The class also keeps the avatars database table and the
 * avatar files in step: it fills contact paths and hashes, deletes rows and files, and frees
 * external-storage rows. Views get avatars through one shared image cache and size-specific
 * loaders, falling back to the built-in defaults.
 */
package de.evrizo.im.util.avatars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.ResultsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.sicher.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * Eager singleton: the static instance is built during class initialization, so the avatar table
 * migration runs the first time the class is touched.
 */
public class AvatarManager {

	/**
	 * getAvatarsFiles uses this prefix to pick avatar files out of a directory for bulk removal.
	 */
	public static final String AVATAR_PREFIX = "ava_";

	public static final String CONVERTED_FILE_NAME = "ConvertedAvatarFile.jpg";

	public static final int AVATAR_BORDER = 2;
	public static final int AVATAR_BORDER_W_H = 46;

	/**
	 * Pixel sizes scale with screen density: at density 1.5 the normal size is 48 × 1.5 = 72 px
	 * and the big size is 120 × 1.5 = 180 px.
	 */
	public static final int AVATAR_W_H = (int) (48f * IMplusApp.RESDENSITY);
	public static final int AVATAR_W_H_BIG = (int) (120f * IMplusApp.RESDENSITY);

	/**
	 * Static fields initialize in textual order, and getScaledAvatar reads AVATAR_W_H, so these
	 * defaults must stay below it. The blocked and normal defaults are scaled to a square; the big
	 * default keeps its resource size.
	 */
	public static final BitmapDrawable AVATAR_BLOCKED = new BitmapDrawable(IMplusApp.getInstance().getResources(), getScaledAvatar(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultBlockedAvatar())));
	public static final BitmapDrawable AVATAR_DEF = new BitmapDrawable(IMplusApp.getInstance().getResources(), getScaledAvatar(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultAvatar())));
	public static final BitmapDrawable AVATAR_DEF_BIG = new BitmapDrawable(IMplusApp.getInstance().getResources(), BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultBigAvatar()));

	public static final String AVATAR_CONNECT_PORT = "80";

	/**
	 * Size selectors accepted by getDefaultAvatar and AvatarPathHelper.modifyFilePath.
	 */
	public final static int AVATAR_SIZE_NORMAL = 0, AVATAR_SIZE_BIG = 1;

	private static final String CODE = "AvatarManager";

	/**
	 * Schema version passed with CODE to the migration helper in initAvatarDB.
	 */
	private static final int CURRENT_VERSION = 2;

	/**
	 * One cache is shared by every display path. Contacts are keyed by avatar hash and accounts by
	 * login plus transport character; the constructor is given 100.
	 */
	private static final CachedImageStorage mImagesStorage = new CachedImageStorage(100);

	/**
	 * Loaders for file avatars: the medium one serves contact lists and the big one serves
	 * accounts and contact details.
	 */
	private static final FileAsyncImageLoader mFileImageLoaderMedium = new FileAsyncImageLoader(AVATAR_W_H);

	private static final FileAsyncImageLoader mFileImageLoaderBig = new FileAsyncImageLoader(AVATAR_W_H_BIG);

	/**
	 * Loaders for BEEP contacts, each given the default drawable that matches its size.
	 */
	private static final BeepFileAsyncImageLoader mBeepFileImageLoaderList = new BeepFileAsyncImageLoader(AVATAR_DEF, AVATAR_W_H);
	private static final BeepFileAsyncImageLoader mBeepFileImageLoaderBig = new BeepFileAsyncImageLoader(AVATAR_DEF_BIG, AVATAR_W_H_BIG);

	/**
	 * Set on every manageAvatarClick and read when the upload job is built, so uploads always go
	 * to the account of the most recent menu click.
	 */
	private char uploadAvatarTransport;

	private String uploadAvatarLogin;

	private static final AvatarManager instance = new AvatarManager();

	/**
	 * Upload and removal jobs run one at a time, in the order they are queued. The same executor
	 * is handed to UploadDetailsActivity.getListener.
	 */
	private ExecutorService queue = Executors.newSingleThreadExecutor();

	public static AvatarManager getInstance() {
		return instance;
	}

	/**
	 * processCropResult passes this to createAvatarDescriptor and then resets it to null.
	 */
	private String mediaFilePathCrop = null;

	private AvatarManager() {
		initAvatarDB();
	}

	/**
	 * Scales to an exact square with filtering off, so a non-square source is stretched rather
	 * than cropped.
	 */
	private static Bitmap getScaledAvatar(Bitmap decodeResource) {
		return Bitmap.createScaledBitmap(decodeResource, AVATAR_W_H, AVATAR_W_H, false);
	}

	/**
	 * Handles the manage-avatar menu. object must be a ListFragment or an Activity so the result
	 * returns through onActivityResult with RESULT_GALLERY or RESULT_CAMERA. Any other type is
	 * only logged.
	 */
	public void manageAvatarClick(final Object object, final MenuItem menuItem, final char uploadAvatarTransport, final String uploadAvatarLogin, final boolean isDisable, final String flurrySourceId) {
		// The account is stored before the checks below, so even a rejected click replaces the
		// remembered account.
		this.uploadAvatarTransport = uploadAvatarTransport;
		this.uploadAvatarLogin = uploadAvatarLogin;

		if (isDisable) {
			Toast.makeText(IMplusApp.getActiveActivity(), R.string.enable_account_notification, Toast.LENGTH_SHORT).show();
			return;
		}
		// A current status of 6 for this account stops the action with the connect notice. When
		// there is no transport, the check is skipped.
		if (IMplusApp.getTransport() != null && IMplusApp.getTransport().getCurrentStatus(uploadAvatarTransport, uploadAvatarLogin) == 6) {
			Toast.makeText(IMplusApp.getActiveActivity(), R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
			return;
		}

		Logger.d("Get Avatar for: " + uploadAvatarTransport + ", " + uploadAvatarLogin);

		switch (menuItem.getItemId()) {
		case R.id.menuContextManageAvatar_Gallery:
			Logger.i("Get Avatar from Gallery item clicked");
			FlurryManager.logAction("avatar-gallery", flurrySourceId);
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("image/*");
			photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
				if (object instanceof ListFragment) {
					// intentCall is raised just before launching; the catch below lowers it again
					// when the launch fails.
					IMplusApp.intentCall = true;
					((ListFragment) object).startActivityForResult(photoPickerIntent, ResultsManager.RESULT_GALLERY);
				} else if (object instanceof Activity) {
					IMplusApp.intentCall = true;
					((Activity) object).startActivityForResult(photoPickerIntent, ResultsManager.RESULT_GALLERY);
				} else {
					Logger.e("AvatarManager unknow object type.");
				}
			} catch (Throwable th) {
				IMplusApp.intentCall = false;
				Logger.e("Image Gallery not found", th);
				IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
			}
			break;
		case R.id.menuContextManageAvatar_Camera:
			Logger.i("Get Avatar from Camera item clicked");
			FlurryManager.logAction("avatar-camera", flurrySourceId);
			try {
				Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

				// The camera needs mounted external storage for its output file. Otherwise an
				// alert is shown, but only while MainActivity exists and is not finishing; with
				// neither, the click does nothing.
				if (StringUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
					Time t = new Time();
					t.setToNow();

					// The name comes from the current time in format2445 form, so each capture
					// gets a new file unless two fall in the same second.
					String path = Utils.combinePath(Utils.getExternalStorageDir(), "files", t.format2445() + ".jpg");
					File tmpFile = new File(path);

					// A failure to create the file is only logged; the camera is still launched
					// with this path.
					try {
						if (!tmpFile.exists()) {
							tmpFile.getParentFile().mkdirs();

							tmpFile.createNewFile();
						}
					} catch (IOException e) {
						Logger.e("Take picture file creation for avatar error", e);
					}

					// remember the output file so the camera result can be picked up later
					SettingsManager.setStringProperty("avatar_tmp_file", tmpFile.getAbsolutePath());
					// The camera writes the full image to this file. For RESULT_CAMERA,
					// processMediaResult reads the path back from settings rather than from the
					// result intent.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));

					// start activity
					if (object instanceof ListFragment) {
						IMplusApp.intentCall = true;
						((ListFragment) object).startActivityForResult(cameraIntent, ResultsManager.RESULT_CAMERA);
					} else if (object instanceof Activity) {
						IMplusApp.intentCall = true;
						((Activity) object).startActivityForResult(cameraIntent, ResultsManager.RESULT_CAMERA);
					} else {
						Logger.e("AvatarManager unknow object type.");
					}

				} else if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing()) {
					// sdcard is required
					new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "SD card required alert").setNeutralButton(IMplusApp.getActiveActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).setMessage(R.string.sdcard_required).setCancelable(true).show();
				}
			} catch (ActivityNotFoundException anf) {
				IMplusApp.intentCall = false;
				IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
				Logger.d("Activity not found: take photo for Avatar");
			}
			break;
		case R.id.menuContextManageAvatar_Remove:
			Logger.i("Remove Avatar item clicked");
			TransportManager transport = IMplusApp.getTransport();
			if (transport != null) {
				// Removal is refused only when a descriptor exists and says it cannot remove
				// avatars; a missing descriptor lets it go ahead.
				TransportDescriptor descriptor = transport.getDescriptor(this.uploadAvatarTransport, this.uploadAvatarLogin);
				if (descriptor != null && !descriptor.isSupportAvatarRemove()) {
					Toast.makeText(IMplusApp.getActiveActivity(), R.string.remove_avatar_unsupport_notification, Toast.LENGTH_SHORT).show();
					break;
				}
			}

			FlurryManager.logAction("avatar-remove", flurrySourceId);

			new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Remove avatar").setMessage(R.string.remove_avatar_notification).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// A null path together with the remove flag makes createAvatarDescriptor queue
					// a removal job with no file descriptor.
					AvatarManager.this.createAvatarDescriptor(null, null, true);
				}
			}).setNegativeButton(R.string.no, null).show();
			break;
		default:
			;
		}
	}

	/**
	 * Request code RESULT_CAMERA is the camera result; every other code is treated as a content
	 * URI from the gallery.
	 */
	public void processMediaResult(int requestCode, Intent data, Activity context) {
		// On the camera path the stored path is read and then cleared, so one capture is consumed
		// once; a missing setting leaves path null.
		String path;
		if (requestCode == ResultsManager.RESULT_CAMERA) {
			path = SettingsManager.getStringProperty("avatar_tmp_file", null);
			SettingsManager.setStringProperty("avatar_tmp_file", null);
		} else {
			// On the gallery path the helper resolves the URI first. Otherwise the raw URI path is
			// used, and an absent URI gives "".
			Uri originalUri = null;
			if (data != null) {
				originalUri = data.getData();
			}

			String tempPath = AvatarPathHelper.getMediaPath(context, originalUri);
			if (tempPath != null) {
				path = tempPath;
			} else {
				String tmp = originalUri != null ? originalUri.getPath() : "";
				path = tmp != null ? tmp : "";

			}
		}
		Logger.d("Media result, path: " + path);

		if (path != null && path.startsWith("/picasa/")) {
			FlurryManager.logEvent("picasa-image");
		}

		// The extension test ignores case: "IMG.JPG" lowercases to ".jpg" and is accepted. A null
		// path, "" or "clip.mp4" falls to the unsupported toast.
		if (path != null && (path.toLowerCase(Locale.getDefault()).endsWith(".png") || path.toLowerCase(Locale.getDefault()).endsWith(".jpg") || path.toLowerCase(Locale.getDefault()).endsWith(".jpeg") || path.toLowerCase(Locale.getDefault()).endsWith(".gif"))) {
			createAvatarDescriptor(path, null, false);
		} else {
			if (IMplusApp.getActiveActivity() != null) {
				Toast toast = Toast.makeText(IMplusApp.getActiveActivity(), IMplusApp.getInstance().getResources().getString(R.string.unsupported_media_file), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Builds the upload descriptor and queues an AvatarUploader. Nothing happens when there is no
	 * transport or poster.
	 */
	private void createAvatarDescriptor(String path, Bitmap bmphoto, boolean isRemoveAvatar) {
		HttpFileDescriptor uploadDesc;

		TransportManager transport = IMplusApp.getTransport();
		if (transport != null && transport.getPoster() != null) {
			if (path != null) {
				uploadDesc = new HttpFileDescriptor();

				uploadDesc.filePath = path;

				// A file Uri is built only to take its last segment: "/sdcard/DCIM/a.jpg" gives
				// "a.jpg", and a path with no segment gives "unknown".
				Uri uri = new Uri.Builder().scheme("file").encodedPath(path).build();
				uploadDesc.fileName = uri.getLastPathSegment();
				if (uploadDesc.fileName == null) {
					uploadDesc.fileName = "unknown";
				}

				File f = new File(uploadDesc.filePath);
				// File.length returns 0 for a missing file, so a bad path still yields a
				// descriptor of size 0.
				uploadDesc.fileSize = f.length();
				uploadDesc.dialogKey = null;

				if (bmphoto != null) {
					uploadDesc.bitmap = bmphoto;
				}
			} else {
				uploadDesc = null;
				// A null path is allowed only for removal; an upload without a file stops here.
				if (!isRemoveAvatar) {
					Logger.d("AvatarManager createAvatarDescriptor uploadDesc is NULL");
					return;
				}
			}
			// The session ID is captured now, when the job is queued, not when it runs.
			String sessionID = transport.getPoster().getSessionID();
			queue.execute(new AvatarUploader(SettingsManager.getLastHostConnected(), sessionID, uploadAvatarTransport, uploadAvatarLogin, uploadDesc, UploadDetailsActivity.getListener(this.queue), isRemoveAvatar));
		}
	}

	// Create DB for Avatar info (table & changes)
	private void initAvatarDB() {
		try {
			// The migration helper gets no database, the CODE key and CURRENT_VERSION. Any failure
			// is only logged, and construction continues.
			IMplusApp.getMigrationHelper().execute(null, CODE, CURRENT_VERSION);
		} catch (Exception e) {
			Logger.e("Create avatars table error.", e);
		}
	}

	/**
	 * True when the first element of the resolved path pair is non-empty.
	 */
	public static boolean hasAvatar(String id, char tr, String hash) {
		return StringUtils.isNotEmpty(AvatarPathHelper.getAvatarPath(id, tr, hash).first);
	}

	// remove external storage avatars info from DB when the storage is unavailable
	public static void prepareAvatarManagerAsync() {
		// Runs on its own thread so the database delete stays off the caller's thread.
		new Thread("prepearing-AvatarNamager") {
			@Override
			public void run() {

				Logger.d("prepearing AvatarNamager");

				// external storage is not available, so its avatars entries are stale
				if (!Utils.externalStorageAvailable()) {
					IDataBase myDB = null;
					try {
						// remove external storage avatars info from DB
						myDB = DBManager.openWritableDB();

						StringBuilder sql = new StringBuilder();
						sql.append("DELETE FROM avatars WHERE storage=");
						// appendValueToSql writes the SQL literal for true after "storage=".
						DatabaseUtils.appendValueToSql(sql, true);

						DBManager.execSQL(myDB, sql.toString());
					} catch (SQLException sqlEx) {
						Logger.e("clearExternalStorageAvatarsDB ", sqlEx);
					} finally {
						DBManager.safeClose(myDB);
					}
				}
			}
		}.start();
	}

	/**
	 * Deletes a contact's or the user's own avatar: the file, then the UI notifications, then the
	 * database row. A null id or the '?' transport returns before anything changes.
	 */
	public static void removeAvatar(String myLogin, String id, char tr) {

		IDataBase myDB = null;

		if (id == null || tr == '?') {
			return;
		}

		// delete the avatar
		String path = AvatarPathHelper.composeAvatarPath(tr, id);

		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}

		// notify listeners to update UI
		Vector<NetListener> listener_list = IMplusApp.getTransport().getListenersCopy();

		// A case-insensitive match with myLogin means it is the user's own avatar. The descriptor
		// is cleared and every listener gets transportAvatarUpdated.
		boolean isMyAvatar = StringUtils.equalsIgnoreCase(myLogin, id);
		if (isMyAvatar) {
			TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, myLogin);
			if (td != null) {
				td.setAvatarPathAndCacheAvatar(null);
			}
			for (NetListener listener : listener_list) {
				listener.transportAvatarUpdated(tr, myLogin);
			}
		} else {
			// For a contact, listeners are told only when the contact is in the list. The database
			// row is deleted either way.
			String cleKey = ContactListElement.getCLEKey(tr, id, myLogin);
			ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);

			if (cle != null) {
				for (int i = 0; i < listener_list.size(); i++) {
					listener_list.elementAt(i).avatarUpdated(cle, null);
				}
			}
		}

		try {
			myDB = DBManager.openWritableDB();

			// remove avatar info from DB
			StringBuilder sql = new StringBuilder();
			// The row is matched on both id and transport, so the same id on another transport
			// keeps its row.
			sql.append("DELETE FROM avatars WHERE id=");
			DatabaseUtils.appendValueToSql(sql, id);
			sql.append(" AND tr=");
			DatabaseUtils.appendValueToSql(sql, tr);

			DBManager.execSQL(myDB, sql.toString());
		} catch (SQLException sqlEx) {
			Logger.w("Remove Avatar Err-37. ", sqlEx);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Remove all avatars from DB
	 */
	public static void removeAllAvatarsFromDB() {
		IDataBase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			// With a null where clause, the delete removes every row of the avatars table.
			DBManager.delete(myDB, "avatars", null, null);
		} catch (SQLException sqlEx) {
			Logger.w("Remove Avatars Err-37. ", sqlEx);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Returns null for a null or missing directory; listFiles can also return null on an I/O
	 * error. Callers check for null before use.
	 */
	private static File[] getAvatarsFiles(File dir) {
		if (dir != null && dir.exists())
			return dir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(AVATAR_PREFIX);
				}
			});
		return null;
	}

	/**
	 * Remove all avatars from filesystem
	 */
	public static long removeAllAvatarsFromFilesystem() {
		long result = 0;
		List<File> filesToRemove = new ArrayList<File>();

		File[] files = getAvatarsFiles(IMplusApp.getInstance().getFilesDir());
		if (files != null)
			filesToRemove.addAll(Arrays.asList(files));

		files = getAvatarsFiles(AvatarPathHelper.getAvatarsExternalDir());
		if (files != null)
			filesToRemove.addAll(Arrays.asList(files));

		String filename;
		for (int i = 0; i < filesToRemove.size(); i++) {
			File fileToRemove = filesToRemove.get(i);
			filename = fileToRemove.getName();
			long fileLengh = fileToRemove.length();
			result += fileLengh;

			if (fileToRemove.delete()) {
				continue;
			}

			Logger.w("Unable to remove avatar: " + filename);
			result -= fileLengh;
		}
		Logger.i("All avatars removed");
		return result;
	}

	/**
	 * Fill avatars paths to ContactListElements
	 */
	public void fillAvatarPaths(Collection<ContactListElement> cleCollection, char tr) {
		if (cleCollection == null || cleCollection.isEmpty()) {
			return;
		}

		// use Hashtable with optimum (in this particular case) cap
		Hashtable<String, ContactListElement> cleTable = new Hashtable<String, ContactListElement>(cleCollection.size(), 1f);

		for (ContactListElement cle : cleCollection) {
			if (cle == null || cle.getID() == null) {
				continue;
			}

			// With duplicate IDs only the first contact is kept in the table and receives database
			// values, though every contact is reset.
			if (!cleTable.containsKey(cle.getID())) {
				cleTable.put(cle.getID(), cle);
			}

			cle.setAvatarPath("");
			cle.setAvatarHash("");
		}

		IDataBase myDB = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openReadableDB();
			final String[] whereArgs = new String[] { String.valueOf(tr) };
			cursor = DBManager.rawQuery(myDB, "SELECT * FROM avatars where tr=?", whereArgs);

			if (cursor != null && cursor.moveToFirst()) {
				int idIdx = cursor.getColumnIndex("id");
				int pathIdx = cursor.getColumnIndex("path");
				int hashIdx = cursor.getColumnIndex("hash");
				do {
					String avatarID = cursor.getString(idIdx);
					ContactListElement cle = cleTable.get(avatarID);
					// Inside do-while, continue jumps to the moveToNext condition, so unknown IDs
					// are skipped without looping forever.
					if (cle == null) {
						continue;
					}
					String path = cursor.getString(pathIdx);
					String hash = cursor.getString(hashIdx);

					if (hash != null && path != null) {
						cle.setAvatarPath(path);
						cle.setAvatarHash(hash);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Logger.w("DB access error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DBManager.safeClose(myDB);
		}
	}

	public static int getConferenceAvatarByTransport(char tr) {
		return ThemeUtils.getConferenceAvatarByTransport(tr);
	}

	public static void clearAvatarCache() {
		mImagesStorage.clearCache();
	}

	/**
	 * Unknown size values fall back to the normal default.
	 */
	private static BitmapDrawable getDefaultAvatar(int size) {
		BitmapDrawable avatar;
		switch (size) {
			case AVATAR_SIZE_NORMAL:
				avatar = AVATAR_DEF;
				break;
			case AVATAR_SIZE_BIG:
				avatar = AVATAR_DEF_BIG;
				break;
			default:
				avatar = AVATAR_DEF;
		}
		return avatar;
	}

	public static BitmapDrawable getAvatarForTransport(TransportDescriptor tr_desc) {
		// Real avatars are shown only when compact mode is disabled; otherwise, or when the
		// descriptor is null, the normal default is returned.
		if (SettingsManager.isCompactModeDisabled() && tr_desc != null) {
			return tr_desc.getAvatar();
		} else {
			return AvatarManager.AVATAR_DEF;
		}
	}

	public static BitmapDrawable getAvatarForContact(ContactListElement cle) {
		return SettingsManager.isCompactModeDisabled() && cle != null ? getAvatarMedium(cle) : AVATAR_DEF;
	}

	public static void displayAvatarForContact(ContactListElement cle, final ImageView view, BaseAdapter adapter) {
		displayAvatarForContact(cle, view, null, adapter);
	}

	/**
	 * The branches are checked in order: compact mode hides the view; a conference shows the
	 * transport icon; a null contact, or a non-BEEP contact with no path, gets the default; a
	 * blocked contact gets the blocked icon. Only the rest use the cache and loaders.
	 */
	public static void displayAvatarForContact(final ContactListElement cle, final ImageView view, DialogContent dialogContent, final BaseAdapter adapter) {
		view.setTag(null);
		if (!SettingsManager.isCompactModeDisabled()) {
			view.setVisibility(View.GONE);
		} else if (dialogContent != null && dialogContent.isConference()) {

			view.setImageResource(getConferenceAvatarByTransport(dialogContent.getTransport()));
		} else if (cle == null) {
			view.setImageDrawable(AVATAR_DEF);
		} else if (!TransportDescriptor.isBeep(cle.getTransport()) && StringUtils.isEmpty(cle.getAvatarPath())) {
			view.setImageDrawable(AVATAR_DEF);
		} else if (cle.isBlocked()) {
			view.setImageDrawable(AVATAR_BLOCKED);
		} else {
			String hash = cle.getAvatarHash();

			// A cache hit for a non-empty hash is shown at once and ends the call.
			if (StringUtils.isNotEmpty(hash)) {
				BitmapDrawable image = mImagesStorage.tryGetCachedImage(hash);
				if (image != null) {
					view.setImageDrawable(image);
					return;
				}
			}

			// The default shows while loading. When the load succeeds, the adapter refresh rebinds
			// the row, which then finds the image in the cache.
			view.setImageDrawable(AVATAR_DEF);

			// Load image asynch
			if (!cle.avatarNotNeedReloading()) {
				if (TransportDescriptor.isBeepNew(cle.getTransport())) {
					mImagesStorage.loadImageAsynch(hash, cle, mBeepFileImageLoaderList, new CachedImageStorage.IImageLoaderCallback() {

						@Override
						public void Imageloaded(BitmapDrawable image, String hash) {
							IMplusApp.mHandler.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void ImageNotLoaded() {
							// Add request to BEEP descriptor
							TransportManager transport = IMplusApp.getTransport();
							// The server is asked for the avatar only while the descriptor is
							// connected. The flag is set only then, so a disconnected account is
							// retried on a later bind.
							if (transport.getDescriptor(cle.getTransport(), cle.getLgn()).isConnected()) {
								transport.requestAvatar(cle.getTransport(), cle.getID(), cle.getLgn());
								cle.setAvatarNotNeedReloading(true);
							}

						}
					});
				} else {
					// File avatars are keyed by the contact hash, which may be empty here, and are
					// loaded from the stored path at medium size.
					mImagesStorage.loadImageAsynch(hash, cle.getAvatarPath(), mFileImageLoaderMedium, new CachedImageStorage.IImageLoaderCallback() {

						@Override
						public void Imageloaded(BitmapDrawable image, String hash) {
							IMplusApp.mHandler.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void ImageNotLoaded() {
							// A failed file load is not retried on later binds of this contact.
							cle.setAvatarNotNeedReloading(true);
						}
					});
				}
			}
		}

	}

	public static void displayAvatarForAccount(final String lgn, final char tr, final ImageView view, BaseAdapter adapter) {
		view.setTag(null);
		// Account key is login plus transport character: "user" and 'j' give "userj".
		// invalidateAccoutCacheItem and getAvatarForAccount use the same key.
		String hash = lgn + tr;
		BitmapDrawable image = mImagesStorage.tryGetCachedImage(hash);
		if (image != null) {
			view.setImageDrawable(image);
		} else {
			view.setImageDrawable(AVATAR_DEF);
			mImagesStorage.loadImageAsynch(hash, AvatarPathHelper.getAvatarPath(lgn, tr).first, mFileImageLoaderBig, new CachedImageStorage.IImageLoaderCallback() {

				@Override
				public void Imageloaded(final BitmapDrawable image, String hash) {
					IMplusApp.mHandler.post(new Runnable() {
						public void run() {
							// The image is set on the captured view through the handler rather
							// than through an adapter refresh; a failed load leaves the default in
							// place.
							view.setImageDrawable(image.getCurrent());
							view.invalidate();
						}
					});
				}

				@Override
				public void ImageNotLoaded() {
				}
			});

		}
	}

	public static void invalidateAccoutCacheItem(String lgn, char tr) {
		String hash = lgn + tr;

		// Dropping the entry makes the next account display or lookup load the file again.
		mImagesStorage.removeItemFromCache(hash);

	}

	public static BitmapDrawable getAvatarForAccount(String lgn, char tr) {
		// Loads synchronously through the cache with the big-size path. An empty path or a failed
		// load gives the big default.
		String avatar_path = AvatarPathHelper.modifyFilePath(AVATAR_SIZE_BIG, AvatarPathHelper.getAvatarPath(lgn, tr).first);
		if (StringUtils.isNotEmpty(avatar_path)) {
			ImageLoadResult result = mImagesStorage.loadImage(lgn + tr, avatar_path, mFileImageLoaderBig);
			if (result.getImage() != null) {
				return result.getImage();
			}
		}
		return AvatarManager.AVATAR_DEF_BIG;
	}

	/**
	 * Same lookup as getAvatarForAccount, returning only whether an image loaded; a success also
	 * fills the cache.
	 */
	public static boolean existAvatarForAccount(String lgn, char tr) {
		String avatar_path = AvatarPathHelper.modifyFilePath(AVATAR_SIZE_BIG, AvatarPathHelper.getAvatarPath(lgn, tr).first);
		if (StringUtils.isNotEmpty(avatar_path)) {
			ImageLoadResult result = mImagesStorage.loadImage(lgn + tr, avatar_path, mFileImageLoaderBig);
			if (result.getImage() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a non-blank hash is loaded. BEEP contacts load with an empty key and the contact
	 * itself, and a hash generated by the loader is written back to the contact.
	 */
	private static BitmapDrawable getAvatarMedium(ContactListElement cle) {
		ImageLoadResult res;
		if (StringUtils.isNotBlank(cle.getAvatarHash())) {
			if (TransportDescriptor.isBeep(cle.getTransport())) {
				res = mImagesStorage.loadImage("", cle, mBeepFileImageLoaderList);
				if (res.hashGenerated()) {
					cle.setAvatarHash(res.getHash());
				}
			} else {
				res = mImagesStorage.loadImage(cle.getAvatarHash(), cle.getAvatarPath(), mFileImageLoaderMedium);
			}

			if (res.getImage() != null) {
				return res.getImage();
			}
		}

		// Normal size maps to AVATAR_DEF, so every failure here gives the normal default.
		return AvatarManager.getDefaultAvatar(AvatarManager.AVATAR_SIZE_NORMAL);
	}

	/**
	 * Loads the big image directly through a loader, without the cache. When it is missing, the
	 * server is asked for it with escaped id and login, and the big default is returned meanwhile.
	 */
	public static BitmapDrawable getAvatarForContactInfo(ContactListElement cle) {
		BitmapDrawable image;
		if (TransportDescriptor.isBeepNew(cle.getTransport())) {
			ImageLoadResult result = mBeepFileImageLoaderBig.getBitmap(cle);
			if (result.getImage() == null) {
				IMplusApp.getTransport().requestAvatar(cle.getTransport(), ProtocolCommand.escape(cle.getID()), ProtocolCommand.escape(cle.getLgn()));
				image = AVATAR_DEF_BIG;
			} else {
				image = result.getImage();
			}

		} else {
			String path = AvatarPathHelper.modifyFilePath(AVATAR_SIZE_BIG, cle.getAvatarPath());

			final ImageLoadResult result = mFileImageLoaderBig.getBitmap(path);
			if (result.getImage() == null) {
				IMplusApp.getTransport().requestAvatar(cle.getTransport(), ProtocolCommand.escape(cle.getID()), ProtocolCommand.escape(cle.getLgn()));
				image = AVATAR_DEF_BIG;
			} else {
				image = result.getImage();
			}
		}
		return image;
	}

	/**
	 * An empty path or a failed load gives AVATAR_DEF.
	 */
	public static BitmapDrawable getAvatarMedium(String path) {
		if (StringUtils.isEmpty(path)) {
			return AVATAR_DEF;
		}

		ImageLoadResult res = mFileImageLoaderMedium.getBitmap(path);
		if (res != null && res.getImage() != null) {
			return res.getImage();
		}

		return AVATAR_DEF;
	}

	public static String getAvatarConnectPort() {
		return AVATAR_CONNECT_PORT;
	}

	public void processCropResult(Bitmap photo) {
		// The cropped bitmap is attached to the upload descriptor; the stored path is cleared
		// after use.
		createAvatarDescriptor(mediaFilePathCrop, photo, false);
		mediaFilePathCrop = null;
	}

	/**
	 * Builds a shortcut icon: the contact avatar with rounded corners, and a quarter-size
	 * transport icon on a black rounded patch in the bottom-right corner.
	 */
	public static Bitmap getAvatarWithTransportIconForShortcut(final DialogContent dialog) {
		// get the contact's avatar Bitmap
		ContactListElement contact = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		Bitmap mainBitmap = AvatarManager.getAvatarForContact(contact).getBitmap();

		// creating transport icon
		int transportIconId = ResourceManager.getShortcutIconByTransport(dialog.getTransport());

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 decodes the icon at a quarter of each dimension: a 96 px resource comes
		// out as 24 px.
		options.inSampleSize = 4;
		options.inJustDecodeBounds = false;

		Bitmap trBitmap = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), transportIconId, options);

		// merge Bitmaps
		int width = mainBitmap.getWidth();
		int height = mainBitmap.getHeight();

		Bitmap bmOverlay = Bitmap.createBitmap(width, height, mainBitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = 5;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		// The grey rounded rectangle sets the shape. With SRC_IN the avatar is then drawn only
		// where that shape was painted, giving corners of radius 5.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mainBitmap, rect, rect, paint);

		paint.setColor(0xFF000000);
		// The black patch is 2 px larger than the icon: for a 96×96 avatar and a 24×24 icon it
		// spans (70,70)-(96,96), and the icon is drawn at (71,71).
		Rect trIconSourceRect = new Rect(width - trBitmap.getWidth() - 2, height - trBitmap.getHeight() - 2, width, height);
		final RectF trIconRectF = new RectF(trIconSourceRect);
		canvas.drawRoundRect(trIconRectF, roundPx, roundPx, paint);

		canvas.drawBitmap(trBitmap, width - trBitmap.getWidth() - 1, height - trBitmap.getHeight() - 1, null);

		return bmOverlay;
	}

	public static void displayAvatarForRoom(ImageView view, XMPPRoom room) {
		// A null room leaves the view unchanged.
		if (room != null) {
			view.setImageResource(getConferenceAvatarByTransport(room.getTransport()));
		}
	}

}
