/*
 * Fetches avatars over HTTP on a small thread pool and stores them locally. loadAvatar asks the
 * gate for the avatars named by one command, reads the multipart reply part by part, and hands
 * each part with data to storeAvatar. storeAvatar writes the raw bytes to the big file, records
 * path and hash in the avatars table, then has scaleAvatar write a PNG copy to the plain path. A
 * stored part whose login equals its user id updates the account's transport descriptor; any other
 * part updates the matching contact element. Listeners may then be notified on the pool thread.
 */
package de.evrizo.im.util.avatars;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.database.IDataBase;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SimpleMimeReader;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.URLEncoderDecoder;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AvatarDownloader {

	/**
	 * Created on the first loadAvatar call and reused afterwards, so at most two downloads run at
	 * the same time.
	 */
	private static ExecutorService avatarLoadPool;
	/**
	 * Time in milliseconds of scaleAvatar's last System.gc call, used to keep such calls at least
	 * 10 seconds apart.
	 */
	private static long lastGCcall = 0;

	/**
	 * Returns at once; the request, the parsing and every listener call run on a pool thread, so
	 * listeners are called off the caller's thread. The command supplies the transport, login and
	 * id sent to the gate.
	 */
	public static void loadAvatar(final String host, final String sid, final ProtocolCommand parsedCmd, final Vector<NetListener> listeners) {
		if (AvatarDownloader.avatarLoadPool == null) {
			AvatarDownloader.avatarLoadPool = Executors.newFixedThreadPool(2);
		}

		AvatarDownloader.avatarLoadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpParams params = new BasicHttpParams();
				// The connect and read timeouts are both set, at 15000 ms (15 s).
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpConnectionParams.setSoTimeout(params, 15000);

				String port = "80";

				// Port 80 is used unless a custom gate is enabled, in which case the
				// customavatarport setting applies, itself defaulting to 80.
				if (URLProvider.isCustomGateEnabled())
					port = SettingsManager.getStringProperty("customavatarport", "80");

				String uri = "http://" + host + ":" + port + "/gate/get_avatar";

				HttpClient client = new DefaultHttpClient(params);
				StringBuilder postUrl = new StringBuilder();

				// Each value is URL-encoded, giving a query such as sid=S&tr1=T&lgn1=L&id1=I.
				postUrl.append("sid=");
				postUrl.append(URLEncoderDecoder.encode(sid));
				postUrl.append("&tr1=");
				postUrl.append(URLEncoderDecoder.encode(String.valueOf(parsedCmd.getTr())));
				postUrl.append("&lgn1=");
				postUrl.append(URLEncoderDecoder.encode(parsedCmd.getLgn()));
				postUrl.append("&id1=");
				postUrl.append(URLEncoderDecoder.encode(parsedCmd.getId()));
				// keep the session id out of the logs
				String loggedParams = postUrl.toString().replaceFirst("sid=[^&]*", "sid=***");
				Logger.d("downloading avatar: " + uri + "?" + loggedParams);

				HttpGet method = new HttpGet(uri + "?" + postUrl);
				try {
					HttpResponse response = client.execute(method);
					// The cast assumes the client returns a BasicManagedEntity; any other entity
					// type throws and is caught by the general handler below.
					BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
					// 401 means unauthorized
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
						// contact's avatars
						String cleKey = ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
						// The element is null when no contact has this key; contact parts are then
						// stored but no listener is told.
						ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);

						SimpleMimeReader mimeReader = new SimpleMimeReader(entity.getContent());

						while (mimeReader.nextPart()) {
							String headers = mimeReader.getPartHeader();

							String avatarHash = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Hash");
							String transport = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Tr");
							String userId = URLDecoder.decode(SimpleMimeReader.getHeaderValue(headers, "IMPlus-UserID"), "UTF-8");
							String login = URLDecoder.decode(SimpleMimeReader.getHeaderValue(headers, "IMPlus-Lgn"), "UTF-8");
							// A part whose login equals its user id, ignoring case, is the
							// account's own avatar, for example login alice with user id Alice.
							boolean transportAvatar = StringUtils.equalsIgnoreCase(login, userId);

							int contlen = 0;
							try {
								// A missing or non-numeric Content-Length leaves contlen at 0, so
								// the part is neither stored nor reported.
								contlen = Integer.valueOf(SimpleMimeReader.getHeaderValue(headers, "Content-Length"));
							} catch (Exception e) {
								Logger.e("AvatarManager, error while parsing header: ", headers);
							}

							if (contlen > 0) {
								byte[] avatarBytes = mimeReader.getPartDataAsBytes();

								// A part whose file could not be written is skipped, and listeners
								// are not notified for it.
								if (!AvatarDownloader.storeAvatar(userId, transport.charAt(0), avatarHash, avatarBytes))
									continue;

								if (!transportAvatar && cle != null) {
									String avtPath = AvatarPathHelper.composeAvatarPath(transport.charAt(0), userId);

									cle.setAvatarPath(avtPath);
									cle.setAvatarNotNeedReloading(false);
									Logger.d("AvatarManager, loaded Avatar for " + cle.getID());

									// The stored hash is replaced whenever the two differ, even by
									// a null part hash, while a null part hash leaves a null
									// stored hash untouched.
									if (cle.getAvatarHash() != null) {
										if (!StringUtils.equals(cle.getAvatarHash(), avatarHash))
											cle.setAvatarHash(avatarHash);
									} else if (avatarHash != null) {
										cle.setAvatarHash(avatarHash);
									}

									for (int i = 0; i < listeners.size(); i++)
										listeners.elementAt(i).avatarUpdated(cle, avtPath);
								} else if (transportAvatar) {

									final char transportChar = transport.charAt(0);

									// The account's cached avatar is invalidated before the
									// descriptor takes the new path; listeners hear of it only
									// when a descriptor exists for this transport and user id.
									AvatarManager.invalidateAccoutCacheItem(userId, transportChar);

									TransportDescriptor trDescriptor = IMplusApp.getTransport().getDescriptor(transportChar, userId);

									if (trDescriptor != null) {
										final String avtPath = AvatarPathHelper.composeAvatarPath(transportChar, userId);

										trDescriptor.setAvatarPathAndCacheAvatar(avtPath);

										for (NetListener listener : listeners) {
											listener.transportAvatarUpdated(transport.charAt(0), login);
										}
									}

								}
							}

							// Yields to other threads between parts.
							Thread.yield();
						}
					} else {
						Logger.e("load Avatar, Unathorized 401 response!!");
					}
					// Reached only when no exception was thrown; the finally block shuts the
					// client's connection manager down on every path.
					entity.releaseConnection();
				} catch (IOException e) {
					// Only the redacted parameters are logged here.
					Logger.e("IO error during loading avatar: " + loggedParams);
				} catch (Exception e) {
					Logger.e("Load Avatar error ", e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Returns true only when the avatar file was written. A null id or tr '?' writes nothing. The
	 * bytes go to the "_big" file, while the row stores the plain path, which scaleAvatar fills
	 * afterwards.
	 */
	private static boolean storeAvatar(String id, char tr, String avatarHash, byte[] avatarBytes) {
		boolean returnValue = false;
		IDataBase dataB = null;
		Cursor cur = null;
		if (id == null || tr == '?')
			return returnValue;

		String path = AvatarPathHelper.composeAvatarPath(tr, id);

		FileOutputStream fos = null;

		Logger.d("Save Avatar file: native path:" + path);

		// Both the plain and the big file are removed before writing, so an avatar whose write
		// fails leaves neither file behind.
		AvatarDownloader.deleteAvatarFile(path);

		Logger.d("Save Avatar file: big file path:" + AvatarPathHelper.modifyFilePath(1, path));
		AvatarDownloader.deleteAvatarFile(AvatarPathHelper.modifyFilePath(1, path));

		try {
			// open stream for writing.
			fos = AvatarDownloader.getAvatarOutputStream(AvatarPathHelper.modifyFilePath(1, path));

			fos.write(avatarBytes);
			// Success is fixed once the bytes are written; a later database error is only logged
			// and does not change the result.
			returnValue = true;

			try {
				dataB = DBManager.openWritableDB();

				// check avaliable avatars
				final String WHERE_PART = "id=? AND tr=?";
				String sql = "SELECT * FROM avatars where " + WHERE_PART;
				String[] args = { id, String.valueOf(tr) };
				cur = DBManager.rawQuery(dataB, sql, args);

				if (cur != null && cur.getCount() > 0) {
					// already have avatar for this pair
					// replace
					Logger.d("update avatar! id: " + id + " tr: " + tr + " hash: " + avatarHash);
					// Only path and hash are updated; the storage column keeps the value from the
					// first insert.
					ContentValues cv = new ContentValues();
					cv.put("path", path);
					cv.put("hash", avatarHash);
					DBManager.update(dataB, "avatars", cv, WHERE_PART, args);
				} else {
					// add
					Logger.d("insert avatar! id = " + id + " tr = " + tr);
					StringBuilder sb = new StringBuilder();
					sb.append("INSERT INTO avatars (id, tr, path, hash, storage) VALUES (");

					// appendValueToSql writes each value as an escaped SQL literal, and a null
					// hash as NULL.
					DatabaseUtils.appendValueToSql(sb, id);
					sb.append(", ");
					DatabaseUtils.appendValueToSql(sb, tr);
					sb.append(", ");
					DatabaseUtils.appendValueToSql(sb, path);
					sb.append(", ");
					DatabaseUtils.appendValueToSql(sb, avatarHash);
					sb.append(", ");
					// Records whether external storage was available when the row was first
					// written.
					DatabaseUtils.appendValueToSql(sb, Utils.externalStorageAvailable());
					sb.append(")");
					DBManager.execSQL(dataB, sb.toString());
				}

			} catch (SQLException e) {
				Logger.w("Store Avatar Err-36.", e);
			} finally {
				if (cur != null) {
					cur.close();
				}
				DBManager.safeClose(dataB);
			}
		} catch (Exception e) {
			Logger.e("AvatarManager, store avatar error", e);
		} finally {
			// scaleAvatar runs only after the stream is flushed and closed, so it decodes the
			// complete file. It runs even if the database step failed, but not after a write error.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();

					if (returnValue)
						AvatarDownloader.scaleAvatar(path);
				} catch (Exception e) {
					Logger.e("AvatarManager, close stream error", e);
				}
			}
		}

		return returnValue;
	}

	private static void deleteAvatarFile(String path) {
		File toDel = new File(path);
		if (toDel.exists()) {
			toDel.delete();
		}
	}

	/**
	 * Decodes the big file into a bitmap and writes it back, PNG-encoded, to the plain path that
	 * the avatars row points to; the image size is not changed here.
	 */
	private static void scaleAvatar(String filePath) {
		final String filePath_big = AvatarPathHelper.modifyFilePath(1, filePath);
		final String absoluteFilePath_big = new File(filePath_big).getAbsolutePath();
		Bitmap avatarImg = null;
		boolean scaled = false;
		Bitmap scaledImg = null;
		try {
			avatarImg = BitmapFactory.decodeFile(absoluteFilePath_big);

			// A file that cannot be decoded leaves the plain path unwritten.
			if (avatarImg == null) {
				Logger.i("ScaleAvatar, orig Bitmap is NULL, big file path: " + absoluteFilePath_big);
				return;
			}

			// The image is fully encoded in memory before the plain file is opened.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			avatarImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] arr = stream.toByteArray();

			FileOutputStream scaledAvtStream = null;
			try {
				scaledAvtStream = AvatarDownloader.getAvatarOutputStream(filePath);
				scaledAvtStream.write(arr);

			} catch (Exception e) {
				Logger.e("Scale avatar, write error", e);
			} finally {
				if (scaledAvtStream != null) {
					try {
						scaledAvtStream.flush();
						scaledAvtStream.close();
					} catch (Exception e) {
						Logger.e("Scale avatar, close stream error", e);
					}
				}
			}

		} catch (OutOfMemoryError e) {
			Logger.w("OutOfMemory while scaling avatar: path=" + filePath);
			Logger.logMemoryState(IMplusApp.getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), SettingsManager.needShowSmiles(),
					IMplusApp.getContactList() != null ? Integer.valueOf(IMplusApp.getContactList().size()) : null);
			if (SettingsManager.isCompactModeDisabled()) {
				UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources()
						.getString(R.string.out_of_memory_advice_enable_compact_mode));
			}
			if (System.currentTimeMillis() - lastGCcall > 10 * 1000) {
				System.gc();
				lastGCcall = System.currentTimeMillis();
			}
		} catch (Exception e) {
			Logger.w("Error while resizing image with path: " + filePath_big, e);
		} finally {
			// Recycling frees the decoded bitmap's pixel memory right away instead of waiting for
			// garbage collection.
			if (avatarImg != null && !avatarImg.isRecycled()) {
				avatarImg.recycle();
			}
			if (scaled && !scaledImg.isRecycled()) {
				scaledImg.recycle();
			}
		}
	}

	/**
	 * Creates or truncates the file; a path whose directory is missing or unwritable throws
	 * FileNotFoundException, which the callers catch.
	 */
	private static FileOutputStream getAvatarOutputStream(String filePath) throws FileNotFoundException {
		return new FileOutputStream(filePath);
	}

}
