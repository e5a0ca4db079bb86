package de.evrizo.im.util;

import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;
import android.util.Printer;

import de.evrizo.im.base.IMplusApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;

/**
 * Logger class of the application.
 * <p/>
 * Writes messages to logcat and to a rolling log file
 */
public class Logger {
  /**
   * log filename constant
   */
  private static final String LOG_FILENAME = "Sicher.log";
  /**
   * internal logs directory, always present
   */
  private static String intlogsDirectory;
  /**
   * true when the logs directory chosen at init is on external storage
   */
  private static boolean usingExternalStorage;
  /**
   * logfile max size before roll
   */
  private static final String MAX_FILE_SIZE = "750KB";
  /**
   * maximum backup files to keep
   */
  private static final int MAX_BACKUP_INDEX = 3;
  /**
   * Logcat tag of the application
   */
  public static final String LOG_TAG = "SICHER";
  /**
   * Mark of error messages
   */
  public static final String ERROR_LOG_PREFIX = "LOG_ERR: ";

  public static final String LOG_FILENAME2 = "Sicher-dump.log";

  /**
   * All five flags start false and change together through enableLog. Until enableLog(true) runs,
   * every e, w, i, d and v call is dropped.
   */
  private static boolean isEnableErrLog;
  private static boolean isEnableWarnLog;
  private static boolean isEnableInfoLog;
  private static boolean isEnableDebugLog;
  private static boolean isEnableVerboseLog;

  /**
   * Logger facility
   */
  private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Logger.class);


  /**
   * Initialize the logger
   */
  public static void initLogger(Context context, boolean verboseEnabled) {

    // initiate logs directories
    Logger.initLogsDirectories(context);

    // logs are on only while verbose logging is enabled (the debug screen stores the setting)
    enableLog(verboseEnabled);

    // The directory is chosen once, at init. A later change in external storage availability does
    // not move the open appender.
    String logFilename = getCurrentLogsDirectory() + "/" + LOG_FILENAME;
    usingExternalStorage = !intlogsDirectory.equals(getCurrentLogsDirectory());

    // set level of the logger
    logger.setLevel(Level.DEBUG);

    // prepare log pattern for the log4j
    String patternLayout = "%d{HH:mm:ss,SSS} %properties{appPID}/[%t] %p %m%n";
    Log.d(LOG_TAG, "Initializing logger with pattern: " + patternLayout);
    Layout layout = new EnhancedPatternLayout(patternLayout);

    try {
      // Clearing old appenders keeps a repeated init from writing every line to several files.
      logger.removeAllAppenders();
    } catch (Exception e) {
      e("Unable to remove logger uppenders.");
    }

    try {
      RollingFileAppender appender = new RollingFileAppenderWithAppPIDProperty(layout, logFilename);
      // With 750KB and 3 backups, at most Sicher.log plus .1 to .3 exist, roughly 3MB per
      // directory.
      appender.setMaxFileSize(MAX_FILE_SIZE);
      appender.setMaxBackupIndex(MAX_BACKUP_INDEX);
      logger.addAppender(appender);
    } catch (IOException e) {
      // Without an appender, only logcat output remains.
      Log.e("IMPLUS", "unable to create log file: " + logFilename);
    }
    d("Current log stored to " + logFilename);
  }

  /**
   * Enable/disable all logs of this log library
   */
  public static void enableLog(boolean enable) {
    isEnableVerboseLog = enable;
    isEnableErrLog = enable;
    isEnableWarnLog = enable;
    isEnableInfoLog = enable;
    isEnableDebugLog = enable;
  }

  public static boolean isVerboseModeEnabled() {
    return isEnableVerboseLog;
  }

  /**
   * Initiate the logs directories
   */
  private static void initLogsDirectories(Context context) {
    intlogsDirectory = context.getFilesDir() + "/logs";
  }

  /**
   * Returns the current logs directory
   */
  public static String getCurrentLogsDirectory() {
    // Prefers external storage and falls back to the internal directory when storage is
    // unavailable or its path is empty. initLogger must run first, or the internal path is null.
    String logsDirectory;
    if (Utils.externalStorageAvailable()) {
      String externalLogsDirectory = Utils.getExternalStorageDir();
      if (StringUtils.isNotEmpty(externalLogsDirectory)) {
        logsDirectory = externalLogsDirectory + "/logs";
      } else {
        logsDirectory = intlogsDirectory;
      }
    } else {
      logsDirectory = intlogsDirectory;
    }

    return logsDirectory;
  }

  /**
   * Returns true if the external storage is used for the logs
   */
  public static boolean isUsingExternalStorage() {
    return usingExternalStorage;
  }

  /**
   * Returns the directories with the actual application logs
   */
  public static File[] getLogsDirectories() {
    // The internal directory is always listed first, so logs written there before external storage
    // appeared are still collected.
    File[] dirs;
    if (Utils.externalStorageAvailable()) {
      String externalLogsDirectory = Utils.getExternalStorageDir();
      if (StringUtils.isNotEmpty(externalLogsDirectory)) {
        dirs = new File[]{
          new File(intlogsDirectory),
          new File(externalLogsDirectory + "/logs")
        };
      } else {
        dirs = new File[]{
          new File(intlogsDirectory)
        };
      }
    } else {
      dirs = new File[]{
        new File(intlogsDirectory)
      };
    }
    return dirs;
  }

  /**
   * Return all logs files (even rolled ones)
   */
  public static File[] getAllLogs() {
    ArrayList<File> logs = new ArrayList<File>();
    for (File dir : getLogsDirectories()) {
      if (dir.exists()) {
        logs.addAll(Arrays.asList(getLogs(dir)));
      }
    }
    return logs.toArray(new File[logs.size()]);
  }

  /**
   * Return all logs stored in internal memory
   */
  public static File[] getInternalLogs() {
    return getLogs(new File(intlogsDirectory));
  }

  /**
   * Returns the list of the files in the supplied directory
   * with the name ending on .log or .log.N
   */
  private static File[] getLogs(File logsDirectory) {
    // Throws for a regular file. listFiles returns null when the directory is missing or
    // unreadable.
    if (logsDirectory.isFile()) {
      throw new IllegalArgumentException("direcrory is not folder " + logsDirectory.getAbsolutePath());
    }
    return logsDirectory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String filename) {
        boolean isLog = false;
        if (filename != null && filename.toLowerCase().endsWith(".log")) {
          isLog = true;
        } else {
          // Accepts rolled files only up to MAX_BACKUP_INDEX, case-insensitively. For example,
          // "Sicher.log.3" matches and "Sicher.log.4" does not.
          for (int i = 1; i <= MAX_BACKUP_INDEX; i++) {
            if (filename != null && filename.toLowerCase().endsWith(".log." + i)) {
              isLog = true;
              break;
            }
          }
        }
        return isLog;
      }
    });
  }

  /**
   * Write an error message into all outputs
   *
   * @param message the message to print out
   */
  public static void e(final String message) {
    e(message, (Throwable) null);
  }

  /**
   * Write a warning message into all outputs
   *
   * @param message the message to print out
   */
  public static void w(final String message) {
    w(message, (Throwable) null);
  }

  /**
   * Write an info message into all outputs
   *
   * @param message the message to print out
   */
  public static void i(final String message) {
    i(message, (Throwable) null);
  }

  /**
   * Write a debug message into all outputs
   *
   * @param message the message to print out
   */
  public static void d(final String message) {
    d(message, (Throwable) null);
  }

  /**
   * Write a verbose message into all outputs
   *
   * @param message the message to print out
   */
  public static void v(final String message) {
    v(message, null);
  }

  /**
   * Write an error message made of two joined parts
   */
  public static void e(final String firstMessage, final String secondMessage) {
    e(firstMessage + secondMessage);
  }

  /**
   * Write a warning message made of two joined parts
   */
  public static void w(final String firstMessage, final String secondMessage) {
    w(firstMessage + secondMessage);
  }

  /**
   * Write an info message made of two joined parts
   */
  public static void i(final String firstMessage, final String secondMessage) {
    i(firstMessage + secondMessage);
  }

  /**
   * Write a debug message made of two joined parts
   */
  public static void d(final String firstMessage, final String secondMessage) {
    d(firstMessage + secondMessage);
  }


  /**
   * Write an error message
   */
  public static void e(String message, Throwable t) {
    // Error lines carry the LOG_ERR prefix in both the file and logcat.
    String tmp = ERROR_LOG_PREFIX + message;

    if (isEnableErrLog) {
      if (t != null) {
        logger.error(tmp, t);
        Log.e(LOG_TAG, tmp, t);
      } else {
        logger.error(tmp);
        Log.e(LOG_TAG, tmp);
      }
    }
  }

  /**
   * Write a warning message
   */
  public static void w(String message, Throwable t) {
    if (isEnableWarnLog) {
      if (t != null) {
        logger.warn(message, t);
        Log.w(LOG_TAG, message, t);
      } else {
        logger.warn(message);
        Log.w(LOG_TAG, message);
      }
    }
  }

  /**
   * Write an info message
   */
  public static void i(final String message, Throwable t) {
    if (isEnableInfoLog) {
      if (t != null) {
        logger.info(message, t);
        Log.i(LOG_TAG, message, t);
      } else {
        logger.info(message);
        Log.i(LOG_TAG, message);
      }
    }
  }

  /**
   * Write debug messages
   */
  public static void d(final String message, Throwable t) {
    if (isEnableDebugLog) {
      if (t != null) {
        logger.debug(message, t);
        Log.d(LOG_TAG, message, t);
      } else {
        logger.debug(message);
        Log.d(LOG_TAG, message);
      }
    }
  }

  /**
   * Write verbose messages
   */
  public static void v(final String message, Throwable t) {
    // Verbose output goes out at debug level in both log4j and logcat.
    if (isEnableVerboseLog) {
      if (t != null) {
        logger.debug(message, t);
        Log.d(LOG_TAG, message, t);
      } else {
        logger.debug(message);
        Log.d(LOG_TAG, message);
      }
    }
  }

  /**
   * Print info about memory state and other stuff to the log
   */
  public static void logMemoryState(String upTimeTime, boolean isCompactOn, boolean needShowSmiles, Integer fullContactListSize) {
    // Raw byte counts are logged, each followed by a rounded form in parentheses.
    long runtimeTotalMemory = Runtime.getRuntime().totalMemory();
    long runtimeFreeMemory = Runtime.getRuntime().freeMemory();
    long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

    String rSizeStr1 = " (" + Utils.roundMemorySize(runtimeTotalMemory) + ")";
    String rSizeStr2 = " (" + Utils.roundMemorySize(runtimeFreeMemory) + ")";
    String rSizeStr3 = " (" + Utils.roundMemorySize(nativeHeapAllocatedSize) + ")";

    i("^^^ Runtime.totalMemory: " + runtimeTotalMemory + rSizeStr1);
    i("^^^ Runtime.freeMemory: " + runtimeFreeMemory + rSizeStr2);
    i("^^^ nativeHeapAllocatedSize: " + nativeHeapAllocatedSize + rSizeStr3);
    i("^^^ full ContactList size: " + fullContactListSize);
    i("^^^ upTime: " + upTimeTime + ",  compactMode: " + isCompactOn + ", smilesEnabled: " + needShowSmiles);
  }

  /**
   * Dumps the main looper line by line at debug level and scans every line. The scan runs even
   * when debug output is disabled. Errors while getting or dumping the looper are logged and
   * swallowed.
   */
  public static void dumpMainLooper(String source, final IMplusApp app) {
    Looper mainLooper;
    try {
      mainLooper = app.getMainLooper();
    } catch (Throwable tAll) {
      Logger.d("Main Thread " + source + " get Looper error", tAll);
      return;
    }
    if (mainLooper != null) {
      Logger.d("Main Thread " + source + " Looper:");
      try {
        mainLooper.dump(new Printer() {
          @Override
          public void println(String s) {
            Logger.d("- ", s);
            searchGetJarServiceMessage(s, app);
          }
        }, "");
      } catch (Throwable tAll) {
        Logger.d("Main Thread " + source + " Looper error", tAll);
      }
    } else {
      Logger.e("Main Thread " + source + " Looper is NULL");
    }
  }

  /**
   * Any dump line mentioning this service or a package add or remove broadcast disables the
   * reconnect timer and push.
   */
  private static void searchGetJarServiceMessage(String message, IMplusApp caller) {
    if (StringUtils.contains(message, "com.getjar.sdk.rewards.GetJarService") ||
              StringUtils.contains(message, "android.intent.action.PACKAGE_ADDED") ||
              StringUtils.contains(message, "android.intent.action.PACKAGE_REMOVED")) {
      caller.disableReconectTimerAndPush();
    }
  }

}
