package de.evrizo.im.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.util.managers.DeviceAccountsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/** Static helpers: version and device, storage, formatting, the gate clock and location. */
public class Utils {

	private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};
	private static final String[] VOICE_TYPES = {".amr", ".3gp", ".m4a", ".aac", ".mp3", ".wav", ".ogg"};
	// fixed, so the same master password always gives the same key
	private static final byte[] CIPHER_SALT = {0x53, 0x69, 0x63, 0x68, 0x65, 0x72, 0x4d, 0x50};

	/** Gate clock minus device clock, in ms. */
	private static long gateDiff = 0;
	private static LocationListener locationListener = null;

	private static Context ctx() {
		return IMplusApp.getInstance();
	}

	// ---- version and device

	public static String getApplicationVersion() {
		try {
			return ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getApplicationPlatform() {
		return "Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
	}

	/** The build time of the installed package (its classes.dex entry), or "" if unknown. */
	public static String readBuildDate() {
		ZipFile zf = null;
		try {
			ApplicationInfo ai = ctx().getPackageManager().getApplicationInfo(ctx().getPackageName(), 0);
			zf = new ZipFile(ai.sourceDir);
			long time = zf.getEntry("classes.dex").getTime();
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (zf != null) {
					zf.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/** A device id: the Android id, or one made from the build fields when there is none. */
	public static String composeIMEI() {
		String id = Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtils.isEmpty(id)) {
			id = Integer.toHexString((Build.BOARD + Build.BRAND + Build.DEVICE + Build.MODEL + Build.PRODUCT).hashCode());
		}
		return id;
	}

	public static boolean isBeforeFroyo() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	public static boolean isHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isGreaterHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneyCombMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isScreenOn() {
		return ((PowerManager) ctx().getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public static boolean isScreenBlocked() {
		return ((KeyguardManager) ctx().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	/** True unless the app's process is in the foreground. */
	public static boolean isApplicationInBackground() {
		ActivityManager am = (ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs != null) {
			for (ActivityManager.RunningAppProcessInfo p : procs) {
				if (p.pid == android.os.Process.myPid()) {
					return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public static ComponentName getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return (tasks == null || tasks.isEmpty()) ? null : tasks.get(0).topActivity;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static int getValueInDIP(int value) {
		return (int) (value * ctx().getResources().getDisplayMetrics().density + 0.5f);
	}

	public static View inflateView(int layoutRes) {
		return LayoutInflater.from(ctx()).inflate(layoutRes, null);
	}

	// ---- storage and files

	public static boolean externalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's directory on external storage, or null when there is none. */
	public static String getExternalStorageDir() {
		File dir = ctx().getExternalFilesDir(null);
		return dir == null ? null : dir.getAbsolutePath();
	}

	public static String combinePath(String dir, String subDir, String fileName) {
		return dir + File.separator + subDir + File.separator + fileName;
	}

	/**
	 * Deletes the files (not subdirectories) of dir whose names start with prefix and end with
	 * suffix; a null or "*" prefix or suffix matches any. Returns the bytes freed.
	 */
	public static int removeFilesFromDir(File dir, String prefix, String suffix) {
		int size = 0;
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && (prefix == null || "*".equals(prefix) || name.startsWith(prefix))
					&& (suffix == null || "*".equals(suffix) || name.endsWith(suffix))) {
				long len = f.length();
				if (f.delete()) {
					size += len;
				} else {
					Logger.w("Unable to remove file: " + f.getAbsolutePath());
				}
			}
		}
		return size;
	}

	/** Puts a .nomedia file in the app's external directory so the gallery skips its images. */
	public static void createNoMediaFiles() {
		String dir = externalStorageAvailable() ? getExternalStorageDir() : null;
		if (dir != null) {
			try {
				new File(dir, ".nomedia").createNewFile();
			} catch (Exception e) {
				Logger.w("Can't create .nomedia in " + dir, e);
			}
		}
	}

	/** The file path behind a file or media content URI, or null. */
	public static String getPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			Logger.w("getPathFromURI " + uri, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/** Replaces every character but letters, digits, '.', '-' and '_' with '_'. */
	public static String makeFilenameSafe(String name) {
		return name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	public static boolean isImage(String path) {
		return endsWithAny(path, IMAGE_TYPES);
	}

	public static boolean isVoice(String path) {
		return endsWithAny(path, VOICE_TYPES);
	}

	private static boolean endsWithAny(String path, String[] types) {
		if (path == null) {
			return false;
		}
		String p = path.toLowerCase(Locale.US);
		for (String t : types) {
			if (p.endsWith(t)) {
				return true;
			}
		}
		return false;
	}

	// ---- formatting

	/** 512 gives "512 B", 1536 "1.5 KB", 1572864 "1.5 MB". */
	public static String roundMemorySize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double s = size / 1024.0;
		int u = 0;
		while (s >= 1024 && u < units.length - 1) {
			s /= 1024;
			u++;
		}
		return String.format(Locale.US, "%.1f %s", s, units[u]);
	}

	public static String formatDateOnly(long date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(date));
	}

	public static String formatStringDateTimeForHistoryExport(long date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(date));
	}

	public static String getCurrentDateStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
	}

	public static String getCurrentCallStack() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// 0 is getStackTrace, 1 this method
		for (int i = 2; i < st.length; i++) {
			sb.append("\n\tat ").append(st[i]);
		}
		return sb.toString();
	}

	/** The length as a bucket for statistics, e.g. 7 gives "6-10", 600 gives "500+". */
	public static String getGraduatedLength(int length) {
		int[] bounds = {0, 5, 10, 20, 50, 100, 200, 500};
		if (length <= 0) {
			return "0";
		}
		for (int i = 1; i < bounds.length; i++) {
			if (length <= bounds[i]) {
				return (bounds[i - 1] + 1) + "-" + bounds[i];
			}
		}
		return "500+";
	}

	public static int compareLong(long l1, long l2) {
		return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
	}

	/** The value, clamped to ±Integer.MAX_VALUE. */
	public static int safeLongToInt(long l) {
		return (int) Math.max(-Integer.MAX_VALUE, Math.min(Integer.MAX_VALUE, l));
	}

	// ---- gate clock

	public static void loadGateDiffFromSettings() {
		gateDiff = SettingsManager.getLongProperty(SettingsManager.LAST_GATE_DIFF, 0);
	}

	/** Takes the gate's current time (ms, UTC) and keeps and stores the difference to this device. */
	public static void updateGateDiff(long gateTime) {
		gateDiff = gateTime - System.currentTimeMillis();
		SettingsManager.setLongProperty(SettingsManager.LAST_GATE_DIFF, gateDiff);
	}

	/** Gate clock minus device clock (ms): subtracted from gate timestamps. */
	public static long getGateDiff() {
		return gateDiff;
	}

	// ---- location

	public static boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static synchronized void enableLocationListeners() {
		if (locationListener != null) {
			return;
		}
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				Logger.d("Location changed: " + location.getProvider());
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			try {
				if (lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, 60000, 100, locationListener, IMplusApp.mHandler.getLooper());
				}
			} catch (Exception e) {
				Logger.w("Can't listen to location provider " + provider, e);
			}
		}
	}

	public static synchronized void disableLocationListeners() {
		if (locationListener != null) {
			try {
				((LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			} catch (Exception e) {
				Logger.w("Can't remove location listeners", e);
			}
			locationListener = null;
		}
	}

	// ---- master password

	/** AES cipher keyed from the master password (PBKDF2). A wrong password fails decryption. */
	public static Cipher getCipher(int mode, String password) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), CIPHER_SALT, 1000, 256);
		byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
		return cipher;
	}

	// ---- UI and flow

	public static void openBuyOnlineURL(Activity activity) {
		IMplusActivity.openMarketPageorPageForApp(activity);
	}

	/** Shown when no store or browser app can open a link. */
	public static void showNeedMarketAlert(Activity activity) {
		IMplusApp.getInstance().displayInfoAlert(activity.getString(R.string.cant_start_activity), null);
	}

	/** Writes the key press into the log, so a tester's key presses mark places in it. */
	public static void processLogMarkerKeyPress(int keyCode, String context) {
		Logger.d("Key " + keyCode + " pressed " + context);
	}

	/** True when the device has accounts not yet added to the app. */
	public static boolean isShowDeviceImport() {
		return DeviceAccountsManager.getInstance().notAddedAccountsCount() > 0;
	}

	/** True when the lite edition offers accounts to import. */
	public static boolean isShowLiteImport(Activity activity) {
		return activity != null && ImportUtils.isLiteVersionWithAccountsAvailable(activity);
	}
}
