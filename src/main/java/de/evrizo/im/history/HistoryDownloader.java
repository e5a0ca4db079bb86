package de.evrizo.im.history;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class can be used for downloading of online history. User have to pass this class are
 * dialog, for which history must be downloded and what time interval must be loaded, by using one
 * of available constant from this class see {@link HistoryDownloader#TODAY}
 * {@link HistoryDownloader#YESTERDAY}, {@link HistoryDownloader#WEEK},
 * {@link HistoryDownloader#MONTH}, {@link HistoryDownloader#THREE_MONTH}.
 */
public class HistoryDownloader {

	/* Constants for time intervals */
	public static final int TODAY = 0, YESTERDAY = 1, WEEK = 2, MONTH = 3, THREE_MONTH = 4, ALL_HISTORY = 5;

	/* Version of api */
	protected static final String API_VERSION = "v1.0";
	
	/* Real host */
	private static final String HOST = "https://chatlog.example";
	
	/* Testing host */
	private static final String TEST_HOST = "http://pregate.example";

	/* Thread pool for history loading */
	private static ExecutorService historyLoadPool;

	/**
	 * Used for searching a phrase in history for time interval
	 * 
	 * @param dialog
	 *            dialog content, for which history must be searched
	 * @param timeInterval
	 *            time interval
	 */
	public static void searchInDialogHistory(DialogContent dialog, int timeInterval, String phraze, HistoryDownloadListener listener) {
		// If the owner lookup yields null, cle.getID() throws here on the caller's thread, also
		// for conferences, before any request is queued.
		ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		// The session id is read now on the caller's thread; the request itself runs later on the
		// pool.
		searchInHistory(dialog, dialog.getLogin(), dialog.getTransport(), cle.getID(), IMplusApp.getTransport().getPoster()
				.getSessionID(), timeInterval, phraze, listener);
	}

	/**
	 * Method used for strarting downloading immediatly after method called
	 * 
	 * @param dialog
	 *            dialog content, for which history must be loaded
	 * @param timeInterval
	 *            time interval
	 */
	public static void loadDialogHistory(DialogContent dialog, int timeInterval, HistoryDownloadListener listener) {
		// Unlike the other entry points, cle itself is passed on: loadHistory needs it to clear
		// stored messages and reads its id only for non-conference dialogs.
		ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		loadHistory(dialog, dialog.getLogin(), dialog.getTransport(), cle, IMplusApp.getTransport().getPoster()
				.getSessionID(), timeInterval, listener);
	}
	
	/**
	 * Method used for downloading history messages between two points of time
	 * 
	 * @param dialog
	 *            dialog content, for which history must be loaded
	 * @param will_start_from
	 *            start time in milliseconds
	 * @param will_end_to
	 *            end time in milliseconds
	 * @param phrase
	 *            searched phrase, passed back to the listener with the messages
	 */	
	public static void loadHistoryForDateAndSearchString(DialogContent dialog, long will_start_from, long will_end_to, String phrase, HistoryDownloadListener listener){
		ContactListElement cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		// Both times go to the server unchanged as ts_begin and ts_end, in milliseconds.
		loadHistoryForTimeIntervalWithSearch(dialog, dialog.getLogin(), dialog.getTransport(), cle.getID(), IMplusApp.getTransport().getPoster()
				.getSessionID(), will_start_from, will_end_to, phrase, listener);
	}

	/**
	 * This method performs API call for downloading history for specific date. After download end
	 * special callback is called and user must do job after it, such as showing result to user
	 * 
	 * @param dialog
	 *            dialogdata for which history must be loaded
	 * @param lgn
	 * @param tr
	 * @param id
	 * @param sid
	 */
	private static void loadHistoryForTimeIntervalWithSearch(final DialogContent dialog, final String lgn, final char tr, final String id, final String sid,
			final long will_start_from, final long will_end_to, final String phrase, final HistoryDownloadListener listener) {		
		// Created on first use and shared by all three request methods. With two threads, at most
		// two history requests run at once; the rest wait in the queue.
		if (historyLoadPool == null) {
			historyLoadPool = Executors.newFixedThreadPool(2);
		}

		historyLoadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = null;
				try {
					/*
					 * Preparing
					 */

					HttpParams params = new BasicHttpParams();
					// Connect and read timeouts of 15 seconds each.
					HttpConnectionParams.setConnectionTimeout(params, 15000);
					HttpConnectionParams.setSoTimeout(params, 15000);

					StringBuilder hostUrl = new StringBuilder("");
					// Checked on each request, so switching the test gate affects the next request
					// without a restart.
					if (URLProvider.isTestGateEnabled()) {
						hostUrl.append(SettingsManager.getHistoryHost(TEST_HOST));
					} else {
						hostUrl.append(SettingsManager.getHistoryHost(HOST));
					}
					hostUrl.append("/history/api/" + API_VERSION + "/history/");

					httpClient = new DefaultHttpClient(params);

					StringBuilder postUrl = new StringBuilder();
					postUrl.append("lgn=").append(URLEncoder.encode(lgn, "UTF-8"));
					postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr), "UTF-8"));
					// The history token comes from the account descriptor for this transport and
					// login.
					postUrl.append("&imphToken=").append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken(), "UTF-8"));
					// Conferences are addressed by dialog id, other chats by the contact's id;
					// only one of the two parameters is sent.
					if (dialog.isConference()) {
						postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID(), "UTF-8"));
					} else {
						postUrl.append("&id=").append(URLEncoder.encode(id, "UTF-8"));
					}
					postUrl.append("&gsid=").append(URLEncoder.encode(sid, "UTF-8"));
					// Both bounds are epoch milliseconds written as plain decimal numbers.
					postUrl.append("&ts_begin=").append(will_start_from);
					postUrl.append("&ts_end=").append(will_end_to);

					// query holds the history token and session id, so only the host part is logged
					Logger.d("downloading history: " + hostUrl);

					/*
					 * Call of API and downloading
					 */

					HttpGet method = new HttpGet(hostUrl + "?" + postUrl);

					HttpResponse response = httpClient.execute(method);
					HttpEntity httpEntity = response.getEntity();

					// Any status other than SC_OK ends here, not only 400 or 401.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
					}

					/* Converting result to string */
					String jsonString;
					try {
						InputStream inputStreamFromReponse = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamFromReponse));
						StringBuilder sb = new StringBuilder();

						String line = null;
						while ((line = reader.readLine()) != null) {
							// A newline follows every line, including the last; JSON parsing
							// ignores this whitespace.
							sb.append(line + "\n");
						}
						inputStreamFromReponse.close();
						jsonString = sb.toString();
					} catch (Exception e) {
						throw new Exception("History Buffer Error converting result " + e.toString());
					}

					/*
					 * Converting json string to JSONObject
					 */
					JSONObject jsonHistoryObject;
					try {
						jsonHistoryObject = new JSONObject(jsonString);
					} catch (JSONException e) {
						throw new Exception("JSON exception occured");
					}

					Logger.d("Messages beetween " + new Date(will_start_from) + " " + new Date(will_end_to) + " were received");
					
					List<Message> messages = HistoryParser.getMessagesFromHistoryObject(jsonHistoryObject);					

					// The phrase is never sent to the server. It is only handed back to the
					// listener with the messages for this time window.
					listener.historySearchMessagesWithPhraseLoadSuccessful(tr, lgn, dialog.getDialogID(), messages, phrase);

					Thread.yield();
					httpEntity.consumeContent();
				} catch (Exception e) {
					// Failures here are logged and reported to the listener, as in the other two
					// loaders.
					Logger.e("Load history error ", e);
					listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

		});
	}
	
	
	
	
	/**
	 * This method performs API call for searching a phrase in history and passes the dates
	 * found to the listener
	 * 
	 * @param tr
	 * @param lgn
	 * @param dialog
	 * @param time
	 * @param phraze
	 */
	private static void searchInHistory(final DialogContent dialog, final String lgn, final char tr, final String id, final String sid,
			final int time, final String phraze, final HistoryDownloadListener listener) {
		if (historyLoadPool == null) {
			historyLoadPool = Executors.newFixedThreadPool(2);
		}

		historyLoadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = null;
				try {
					/*
					 * Preparing
					 */

					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 15000);
					HttpConnectionParams.setSoTimeout(params, 15000);

					StringBuilder hostUrl = new StringBuilder("");
					if (URLProvider.isTestGateEnabled()) {
						hostUrl.append(SettingsManager.getHistoryHost(TEST_HOST));
					} else {
						hostUrl.append(SettingsManager.getHistoryHost(HOST));
					}
					// The search endpoint answers with dates that contain the phrase, not with
					// messages.
					hostUrl.append("/history/api/" + API_VERSION + "/history/search/");

					httpClient = new DefaultHttpClient(params);

					StringBuilder postUrl = new StringBuilder();
					postUrl.append("lgn=").append(URLEncoder.encode(lgn, "UTF-8"));
					postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr), "UTF-8"));
					postUrl.append("&imphToken=").append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken(), "UTF-8"));
					if (dialog.isConference()) {
						postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID(), "UTF-8"));
					} else {
						postUrl.append("&id=").append(URLEncoder.encode(id, "UTF-8"));
					}
					postUrl.append("&gsid=").append(URLEncoder.encode(sid, "UTF-8"));
					// The search window runs from the start of the chosen interval up to the
					// moment the request is built.
					postUrl.append("&ts_begin=").append(getStartTime(time));
					postUrl.append("&ts_end=").append(System.currentTimeMillis());
					// A null phrase makes the encoding throw inside the try, so it ends in
					// historyLoadFailed like a network error.
					postUrl.append("&phrase=").append(URLEncoder.encode(phraze, "UTF-8"));

					// query holds the history token and session id, so only the host part is logged
					Logger.d("downloading history: " + hostUrl);

					/*
					 * Call of API and downloading
					 */

					HttpGet method = new HttpGet(hostUrl + "?" + postUrl);

					HttpResponse response = httpClient.execute(method);
					HttpEntity httpEntity = response.getEntity();

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
					}

					/* Converting result to string */
					String jsonString;
					try {
						InputStream inputStreamFromReponse = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamFromReponse));
						StringBuilder sb = new StringBuilder();

						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						inputStreamFromReponse.close();
						jsonString = sb.toString();
					} catch (Exception e) {
						throw new Exception("History Buffer Error converting result " + e.toString());
					}

					/*
					 * Converting json string to JSONObject
					 */
					JSONObject jsonHistoryObject;
					try {
						jsonHistoryObject = new JSONObject(jsonString);
					} catch (JSONException e) {
						throw new Exception("JSON exception occured");
					}

					List<HistoryDate> occurances = HistoryParser.parseHistorySearchObject(jsonHistoryObject);

					listener.historySearchDatesReceivedSuccessful(tr, lgn, dialog.getDialogID(), occurances);

					Thread.yield();
					httpEntity.consumeContent();
				} catch (Exception e) {
					Logger.e("Load history error ", e);
					// Every failure, from connection to JSON parsing, ends in this one callback.
					listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

		});

	}

	/**
	 * This method performs API call for downloading history for a time interval. The stored
	 * messages of the dialog are replaced with the downloaded ones and the listener is called
	 * 
	 * @param dialog
	 *            dialogdata for which history must be loaded
	 * @param lgn
	 * @param tr
	 * @param cle
	 * @param sid
	 */
	public static void loadHistory(final DialogContent dialog, final String lgn, final char tr, final ContactListElement cle, final String sid,
			final int time, final HistoryDownloadListener listener) {
		// Same shared pool as the other loaders.
		if (historyLoadPool == null) {
			historyLoadPool = Executors.newFixedThreadPool(2);
		}

		historyLoadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = null;
				try {
					/*
					 * Preparing
					 */

					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 15000);
					HttpConnectionParams.setSoTimeout(params, 15000);

					StringBuilder hostUrl = new StringBuilder("");
					if (URLProvider.isTestGateEnabled()) {
						hostUrl.append(SettingsManager.getHistoryHost(TEST_HOST));
					} else {
						hostUrl.append(SettingsManager.getHistoryHost(HOST));
					}
					hostUrl.append("/history/api/" + API_VERSION + "/history/");

					httpClient = new DefaultHttpClient(params);

					StringBuilder postUrl = new StringBuilder();
					postUrl.append("lgn=").append(URLEncoder.encode(lgn, "UTF-8"));
					postUrl.append("&tr=").append(URLEncoder.encode(String.valueOf(tr), "UTF-8"));
					postUrl.append("&imphToken=").append(URLEncoder.encode(IMplusApp.getTransport().getDescriptor(tr, lgn).getHistoryToken(), "UTF-8"));					
					if (dialog.isConference()) {
						postUrl.append("&dlgid=").append(URLEncoder.encode(dialog.getDialogID(), "UTF-8"));
					} else {
						// cle is only dereferenced here, for non-conference dialogs.
						postUrl.append("&id=").append(URLEncoder.encode(cle.getID(), "UTF-8"));
					}
					postUrl.append("&gsid=").append(URLEncoder.encode(sid, "UTF-8"));
					postUrl.append("&ts_begin=").append(getStartTime(time));
					postUrl.append("&ts_end=").append(System.currentTimeMillis());
					
					// query holds the history token and session id, so only the host part is logged
					Logger.d("downloading history: " + hostUrl);

					/*
					 * Call of API and downloading
					 */

					HttpGet method = new HttpGet(hostUrl + "?" + postUrl);

					HttpResponse response = httpClient.execute(method);
					HttpEntity httpEntity = response.getEntity();

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("Load History, Unathorized 401 response or Bad request 400 response.");
					}

					/* Converting result to string */
					String jsonString;
					try {
						InputStream inputStreamFromReponse = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStreamFromReponse));
						StringBuilder sb = new StringBuilder();

						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						inputStreamFromReponse.close();
						jsonString = sb.toString();
					} catch (Exception e) {
						throw new Exception("History Buffer Error converting result " + e.toString());
					}

					/*
					 * Converting json string to JSONObject
					 */
					JSONObject jsonHistoryObject;
					try {
						jsonHistoryObject = new JSONObject(jsonString);
					} catch (JSONException e) {
						throw new Exception("JSON exception occured");
					}

					/*
					 * Cleaning old history
					 */

					MessageManager.getInstance().clearMessagesSync(cle, dialog);
					// Old history is cleared only after the response arrived and parsed as JSON,
					// so a failed request or a malformed body leaves existing messages in place.
					// The in-memory list is emptied too, so the dialog holds only what the parser
					// saves next.
					dialog.getMessages().clear();

					/*
					 * Saving downloaded history
					 */

					HistoryParser.parseHistoryObject(jsonHistoryObject, dialog.getDialogID());

					listener.historyLoadSuccessful(tr, lgn, dialog.getDialogID());

					Thread.yield();
					httpEntity.consumeContent();
				} catch (Exception e) {
					Logger.e("Load history error ", e);
					listener.historyLoadFailed(tr, lgn, dialog.getDialogID());
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

		});
	}

	/**
	 * Method used for calculation of ts_begin field
	 * 
	 * @param time
	 *            one of the time interval constants
	 * @return start time in milliseconds
	 */
	public static Object getStartTime(int time) {

		/*
		 * Get the calendar
		 */
		Calendar c = Calendar.getInstance();
		// Starts from the current moment; each case moves back from here.
		c.setTime(new Date());

		// A value outside the constants matches no case and leaves the calendar at now, so
		// ts_begin almost equals ts_end.
		switch (time) {
		case MONTH:
			// Calendar clamps the day of month, so a 31st minus one month becomes the last day of
			// a shorter month.
			c.add(Calendar.MONTH, -1);
			break;
		case ALL_HISTORY:
			// ALL_HISTORY reaches back seven months and no further.
			c.add(Calendar.MONTH, -7);
			break;
		case THREE_MONTH:
			c.add(Calendar.MONTH, -3);
			break;
		case TODAY:
			// Hour, minute, second and millisecond are reset. For example,
			// 14:37:25.123 becomes 00:00:00.000 of today.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			break;
		case YESTERDAY:
			// Goes back 48 hours from now. From 14:00 today it starts at 14:00 two days ago,
			// covering all of yesterday plus parts of the days around it.
			c.add(Calendar.DATE, -2);
			break;
		case WEEK:
			// Seven days back from the current time of day, not from midnight.
			c.add(Calendar.DATE, -7);
			break;
		}

		Logger.d("Start time " + c.getTime() + " in millseconds" + c.getTime().getTime());

		// Returned as a boxed long; callers append it to the query, which writes it in decimal
		// milliseconds.
		return c.getTime().getTime();
	}
}
