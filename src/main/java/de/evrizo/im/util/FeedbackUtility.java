/*
 * Uploads the current log as gzip data in a multipart POST and passes the returned log URL either
 * into an email chooser or into a support form opened in the browser. Each public entry point
 * stores the caller's Context in a static field and starts one AsyncTask, but only when
 * checkRunningTasks finds neither task RUNNING. Both tasks show the shared progress dialog in
 * onPreExecute, call uploadLog off the UI thread, then dismiss the dialog and show an alert on
 * failure. Cancelling the progress dialog cancels whichever task is running.
 */
package de.evrizo.im.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class FeedbackUtility {

	private static final String SUPPORT_MAIL = "android@mail.example";
	private static final String CRASH_MAIL = "android-logs@mail.example";

	/**
	 * StartSupportFeedbackScreenTask appends query parameters to this base and opens the result in
	 * a browser.
	 */
	private static final String SUPPORT_FORM_ANDROID_URL = "https://www.vendor.example/en/support_device/support_form_android.php";
	/**
	 * Receives the multipart upload; uploadLog takes the response body as the URL of the stored
	 * log.
	 */
	private static final String FEEDBACK_LOGS_UPLOADER_URL = "https://www.vendor.example/en/support_device/logs_uploader.php";

//	branch name reported in the support form
	private final static String BRANCH = "Mono";

	/**
	 * Set by each entry point just before a task starts and read by the dialogs and startActivity
	 * calls, so a later call replaces the Context an earlier task still uses.
	 */
	private static Context context;
	/**
	 * Holds at most one dialog; set to null only after a successful cancel in
	 * dismissProgressDialog.
	 */
	private static SafeProgressDialog mProgressDialog;
	/**
	 * Both task fields are kept so checkRunningTasks and cancellRunningTasks can inspect their
	 * status.
	 */
	private static StartSupportFeedbackScreenTask supportFeedbackTask;
	private static SendLogEmailTask sendlogMailTask;

	/**
	 * Static synchronized, so it shares the class lock with tryStartSendLogMailTask and
	 * check-and-start is atomic; while any task runs, the call does nothing.
	 */
	public static synchronized void supportFeedback(Context context) {
		if (checkRunningTasks()) {
			FeedbackUtility.context = context;
			supportFeedbackTask = new StartSupportFeedbackScreenTask();
			supportFeedbackTask.execute();
		}
	}

	/**
	 * Differs from emailDebugLogsToSupport only in the subject suffix; both go to SUPPORT_MAIL
	 * with the short body header.
	 */
	public static void emailPITLogsToSupport(Context context) {
		StringBuilder subj = new StringBuilder(IMplusApp.APP_NAME).append(" for Android v.")
				.append(Utils.getApplicationVersion()).append(" - AndroidPIT");

		String body = context.getString(R.string.crash_body_message_header_5_0_3_short);
		tryStartSendLogMailTask(context, SUPPORT_MAIL, subj.toString(), body);
	}

	public static void emailDebugLogsToSupport(Context context) {
		StringBuilder subj = new StringBuilder(IMplusApp.APP_NAME).append(" for Android v.")
				.append(Utils.getApplicationVersion()).append(" Debug Logs");

		String body = context.getString(R.string.crash_body_message_header_5_0_3_short);
		tryStartSendLogMailTask(context, SUPPORT_MAIL, subj.toString(), body);
	}


	/**
	 * Goes to CRASH_MAIL with the full body header; the subject resource is formatted with the
	 * application version.
	 */
	public static void sendCrashMail(Context context) {
		String subj = context.getString(R.string.crash_subject_message_untranslated,
				Utils.getApplicationVersion());

		String body = context.getString(R.string.crash_body_message_header_5_0_3);

		tryStartSendLogMailTask(context, CRASH_MAIL, subj, body);
	}

	/**
	 * PENDING or FINISHED tasks do not block a new start; only a RUNNING one does.
	 */
	private static boolean checkRunningTasks() {
		return (supportFeedbackTask == null || supportFeedbackTask.getStatus() != AsyncTask.Status.RUNNING) &&
				(sendlogMailTask == null || sendlogMailTask.getStatus() != AsyncTask.Status.RUNNING);
	}

	/**
	 * MailInfo is built here, so an empty recipient throws before any task or dialog is created.
	 */
	private static synchronized void tryStartSendLogMailTask(Context context, String to, String subj, String body) {
		if (checkRunningTasks()) {
			FeedbackUtility.context = context;
			sendlogMailTask = new SendLogEmailTask();
			sendlogMailTask.execute(new MailInfo(to, subj, body));
		}
	}

	/**
	 * Any Throwable while building or showing the dialog is swallowed, so it never propagates into
	 * the onPostExecute that called it.
	 */
	private static void showErrorDialog(final String errorMessage) {
		try {
			new AlertDialog.Builder(context).setTitle(IMplusApp.APP_NAME)
					.setMessage(errorMessage).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										// An IllegalArgumentException from cancelling the dialog
										// is ignored.
										UIUtils.safeDialogCancel(dialog);
									} catch (IllegalArgumentException e) {
									}
								}
							}).show();
		} catch (Throwable e) {
		}
	}

	/**
	 * Replaces the mProgressDialog reference without dismissing a previous dialog.
	 */
	private static void showProgressDialog(String message) {
		mProgressDialog = new SafeProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancellRunningTasks();
			}
		});
		mProgressDialog.show();
	}

	/**
	 * When the dialog is not showing, the field is left as it is.
	 */
	private static void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				UIUtils.safeDialogCancel(mProgressDialog);
				mProgressDialog = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute, so no
	 * error alert follows; the fields are cleared so checkRunningTasks allows a new start at once.
	 */
	private static void cancellRunningTasks() {
		if (supportFeedbackTask != null && supportFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
			supportFeedbackTask.cancel(true);
			supportFeedbackTask = null;
		}

		if (sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING) {
			sendlogMailTask.cancel(true);
			sendlogMailTask = null;
		}
	}

	/**
	 * Carries the mail fields to SendLogEmailTask; a null or empty recipient is rejected with
	 * NullPointerException.
	 */
	private static class MailInfo {
		private String to;
		private String subj;
		private String mailBody;

		public MailInfo(String to, String subj, String mailBody) {
			if (StringUtils.isEmpty(to)) {
				throw new NullPointerException("to");
			}

			this.to = to;
			this.subj = subj;
			this.mailBody = mailBody;
		}

		public String getTo() {
			return to;
		}

		public String getSubj() {
			return subj;
		}

		public String getMailBody() {
			return mailBody;
		}
	}

	/**
	 * Produces an ACTION_SEND intent carrying the log URL, or null when the upload failed.
	 */
	private static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected Intent doInBackground(MailInfo... mailInfoArray) {
			if (mailInfoArray == null) {
				throw new NullPointerException("mailInfoArray");
			}

			// tryStartSendLogMailTask always passes exactly one MailInfo.
			if (mailInfoArray.length != 1) {
				throw new IllegalArgumentException("mailInfo");
			}

			MailInfo mailInfo = mailInfoArray[0];
			if (mailInfo == null) {
				throw new NullPointerException("mailInfo");
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailInfo.getTo()});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailInfo.getSubj());
			sendIntent.setType("text/plain");

			try {
				String logFileUrl = uploadLog();
				// The text is the body, then CRLF, then the URL returned by uploadLog.
				sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo.getMailBody() + "\r\n" + logFileUrl);
			} catch (IOException e) {
				// "Log Upload Error" somewhere in the uploadLog()
				sendIntent = null;
			} catch (Exception e) {
				// IOExceptions were already logged inside uploadLog, so only other exceptions are
				// logged here.
				Logger.e("Unable to upload the Log file", e);
				sendIntent = null;
			}

			return sendIntent;
		}

		@Override
		protected void onPostExecute(Intent sendIntent) {
			dismissProgressDialog();

			if (sendIntent != null) {
				try {
					// The flag is set before the chooser starts and reset when no activity can
					// handle it.
					IMplusApp.intentCall = true;
					context.startActivity(Intent.createChooser(sendIntent, "Send mail:"));
				} catch (ActivityNotFoundException e) {
					IMplusApp.intentCall = false;
					IMplusApp.getInstance().displayInfoAlert(context.getString(R.string.cant_start_activity), null);
					Logger.e("Activity not found:", e);
				}

				Logger.i("Crash intent was send");
			} else {
				showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
			}
		}
	}

	/**
	 * Opens the support form with the uploaded log's URL and returns whether this succeeded.
	 */
	public static class StartSupportFeedbackScreenTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b;
			try {
				SettingsManager.printAllSettingsToLog();

				String logFileUrl = uploadLog();
				StringBuilder postUrl = new StringBuilder(SUPPORT_FORM_ANDROID_URL);
				postUrl.append("?form_type=gen");
				postUrl.append("&app_shname=im");
				postUrl.append("&platform_shname=android");
				postUrl.append("&app_ver=").append(Utils.getApplicationVersion());
				postUrl.append("&support_email=").append(SUPPORT_MAIL);
				// Only letter_theme, device and gzlog_url are URL-encoded; the other values are
				// appended as they are. For example, the theme "BEEP Mono for Android x Feedback"
				// becomes "BEEP+Mono+for+Android+x+Feedback".
				postUrl.append("&letter_theme=").append(URLEncoder.encode("BEEP " + BRANCH + " for Android " + Utils.getApplicationVersion() + " Feedback", "UTF-8"));
				postUrl.append("&device=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
				postUrl.append("&os=").append("android").append(Build.VERSION.RELEASE);
				// Locale.toString gives a value such as "en_US", while getLanguage gives "en".
				postUrl.append("&locale=").append(Locale.getDefault());
				postUrl.append("&device_lang=").append(Locale.getDefault().getLanguage());
				postUrl.append("&branch=").append(BRANCH);
				postUrl.append("&imei=").append(SettingsManager.getIMEI());
				postUrl.append("&gzlog_url=").append(URLEncoder.encode(logFileUrl, "UTF-8"));

				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(postUrl.toString()));
				viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				context.startActivity(viewIntent);

				Logger.i("Support form has oppened");
				b = true;

			} catch (Exception ex) {
				Logger.e("Log Upload Error", ex);
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dismissProgressDialog();
			// doInBackground returns true or false and never null, so unboxing here is safe from
			// NullPointerException.
			if (!success) {
				// "Log Upload Error" somewhere in the uploadLog()
				showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
			}
		}
	}

	/**
	 * Sends one multipart part named userfile holding the zipped log, then reads the whole
	 * response as the log URL. An empty response is turned into an IOException, and the connection
	 * is disconnected on every path.
	 */
	private static String uploadLog() throws IOException {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same boundary string is used in the Content-Type header and in the delimiter lines
		// written below.
		String boundary = "432473wW45234859345IM";
		Logger.i("Uploading logs to support servers...");
		try {
			URL url = new URL(FEEDBACK_LOGS_UPLOADER_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				// Allow Inputs & Outputs
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// Enable POST method
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				try {
					// Framing order: opening delimiter, part header, blank line, gzip data, CRLF,
					// then the closing delimiter with trailing hyphens.
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"implus_android_log.gz\"" + lineEnd);
					dos.writeBytes(lineEnd);
					LogCollector.writeZippedCurrentLog(dos);
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					dos.flush();
				} finally {
					// The request body is closed before getInputStream, which sends the request
					// and waits for the reply.
					dos.close();
				}
				Logger.i("Logs successfully uploaded");
				InputStream inp = conn.getInputStream();
				// read the whole response; available() may not cover all of it
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = inp.read(buffer)) != -1) {
						response.write(buffer, 0, read);
					}
				} finally {
					inp.close();
				}
				// The response bytes are decoded with the platform default charset.
				String logFileUrl = new String(response.toByteArray());
				Logger.d("logFileUrl = " + logFileUrl);
				if (StringUtils.isEmpty(logFileUrl)) {
					throw new IOException("Unable to upload log file");
				}
				return logFileUrl;
			} finally {
				conn.disconnect();
			}
		} catch (IOException ex) {
			Logger.e("Log Upload Error", ex);
			throw ex;
		}

	}

}
