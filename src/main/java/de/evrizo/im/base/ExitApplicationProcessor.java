package de.evrizo.im.base;

import android.app.Activity;
import android.app.ProgressDialog;

import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;

/**
 * Closes the application: once exit has started the exit state stays set, every activity that
 * resumes finishes itself, and the process is killed when the work is done. The state belongs to
 * the application instance (a new one is a new process).
 */
public class ExitApplicationProcessor {

	private static ExitApplicationProcessor instance;
	private static final long KILL_DELAY_MILLIS = 1000;

	private final IMplusApp app;
	private volatile boolean exitState = false;

	private ExitApplicationProcessor(IMplusApp app) {
		this.app = app;
	}

	public static synchronized ExitApplicationProcessor getInstance() {
		if (instance == null || instance.app != IMplusApp.getInstance()) {
			instance = new ExitApplicationProcessor(IMplusApp.getInstance());
		}
		return instance;
	}

	public boolean isExitState() {
		return exitState;
	}

	public void exit(String reason) {
		exit(reason, true);
	}

	/**
	 * Starts the exit. With disconnect the accounts are disconnected first; without it (the
	 * accounts are already gone, e.g. push session expired) only the local state is closed.
	 */
	public synchronized void exit(String reason, final boolean disconnect) {
		Logger.i("Exit application, reason: " + reason);
		if (exitState) {
			return;
		}
		exitState = true;
		try {
			if (disconnect) {
				IMplusApp.getTransport().disconnectAllFromUI();
			}
			IMplusApp.getTransport().stopConnectivityReceiver();
			DialogManager.removeAllDialogsByExitApp();
		} catch (Throwable t) {
			Logger.e("Error while exiting application", t);
		}
		Informer.cancelAll();
		IMplusApp.stopLockService();
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				Activity activity = IMplusApp.getActiveActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
			}
		});
		// an activity that does not kill the process on destroy leaves it to this
		IMplusApp.mHandler.postDelayed(new Runnable() {
			public void run() {
				killImplussProcess();
			}
		}, KILL_DELAY_MILLIS);
	}

	/** While exiting, coming to the foreground only shows a progress and returns true. */
	public boolean checkExitStateAndShowProgress() {
		if (!exitState) {
			return false;
		}
		Activity activity = IMplusApp.getActiveActivity();
		if (activity != null && !activity.isFinishing()) {
			ProgressDialog progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
		}
		return true;
	}

	public void killImplussProcess() {
		Logger.i("Kill process");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Moves the app's task to the back instead of closing the activity. */
	public void processGoToBackground(Activity activity, String reason) {
		Logger.d("Go to background: " + reason);
		activity.moveTaskToBack(true);
	}
}
