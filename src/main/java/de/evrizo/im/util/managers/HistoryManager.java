package de.evrizo.im.util.managers;

import android.app.Activity;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.Utils;
import de.evrizo.sicher.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Handles different operations for History management
 * 
 */
public class HistoryManager {
    /**
     * Ends with a separator, so a bare file name can be appended to it directly, as
     * createImplusHistoryFile does.
     */
    public static final String HISTORY_DIR_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separatorChar + "im+history" +
                    File.separatorChar;

    /**
     * Longer topics are cut to this many characters before they become part of the file name.
     */
    private static final int MAX_TOPIC_LENGTH = 30;

    /**
     * Written from the export worker thread once the export has run, so it should be read only
     * after that thread has set its status code.
     */
    private String lastSavedPath;

    /**
     * Kept so Informer.canShowToast can decide whether a new toast may be shown while this one
     * exists.
     */
    private Toast shownToast;

    public HistoryManager() {
    }

    /**
     * Counts the matching messages on the calling thread and returns null when there are none;
     * otherwise it returns the already started thread. Its status codes are 0 for success, 1 when
     * external storage is unavailable, 2 when no file can be created or writing fails, and 3 when
     * the history folder can't be created.
     */
    public ThreadWithStatusCode exportHistoryToSD(final ContactListElement cle, final DialogContent dialog,
            final boolean showFullPath) {
        // count messages to export
        int countRecordsInDB = MessageManager.getInstance().countMessagesInDB(cle, dialog);
        ThreadWithStatusCode thread;

        if (countRecordsInDB > 0) {
            thread = new ThreadWithStatusCode("export_history") {

                public void run() {
                    if (!Utils.externalStorageAvailable()) {
                        setStatusCode(1);

                        return;
                    }

                    String login = cle.getLgn();
                    String topic = null;
                    if (dialog != null)
                        topic = dialog.getTopic();
                    else
                        topic = cle.getName();
                    // For example, a 45-character topic keeps only its first 30 characters.
                    if (topic.length() > MAX_TOPIC_LENGTH)
                        topic = topic.substring(0, MAX_TOPIC_LENGTH);

                    // create aplication history dir
                    File historyDir = new File(HISTORY_DIR_PATH);

                    // mkdirs also creates any missing parent folders; if it fails the export stops
                    // with status 3.
                    if (!historyDir.exists()) {
                        if (!historyDir.mkdirs()) {
                            Logger.e("History dir can't be created, path: " + HISTORY_DIR_PATH);
                            setStatusCode(3);
                            return;
                        }
                    }

                    // Tries three names in turn: topic plus login, contact ID plus login, then the
                    // login alone. Each is run through Utils.makeFilenameSafe, and the first one
                    // that exists or can be created wins.
                    File newFile = createImplusHistoryFile(topic + "_" + login);
                    if (newFile == null) {
                        newFile = createImplusHistoryFile(cle.getID() + "_" + login);
                    }
                    if (newFile == null) {
                        newFile = createImplusHistoryFile(login);
                    }
                    if (newFile == null) {
                        setStatusCode(2);
                        return;
                    }

                    FileInputStream fis = null;
                    InputStreamReader isr = null;
                    BufferedReader br = null;
                    FileOutputStream fos = null;
                    File tmpFile = null;
                    PrintWriter pw = null;
                    long now = System.currentTimeMillis();
                    long lastMessageSent = 0;
                    // Creating the file leaves it empty, so a length of zero marks a first export
                    // and anything longer marks a file written by an earlier export.
                    long len = newFile.length();
                    boolean exportOk = false;

                    try {
                        boolean isNewFile = len == 0;

                        String authorNickname = login;
                        // The author name written in the header is the transport descriptor's
                        // outgoing name, or the login when no descriptor is found.
                        TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(),
                                cle.getLgn());
                        if (td != null) {
                            authorNickname = td.getOutgoingMsgAuthorName();
                        }

                        // isNewFile means it`s first export for this contact
                        if (!isNewFile) {
                            fis = new FileInputStream(newFile);
                            isr = new InputStreamReader(fis);
                            br = new BufferedReader(isr);
                            // The existing file is read while the copy is written beside it, and
                            // the copy replaces it only in the finally block.
                            tmpFile = new File(newFile.getAbsolutePath() + ".tmp");
                            fos = new FileOutputStream(tmpFile);
                            pw = new PrintWriter(fos);

                            int numLine = 0;
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                numLine++;
                                // The text after ": " is the time of the previous export. For
                                // "Key: 12345", indexOf gives 3 and insIdx is 5, so ts is "12345".
                                // If it can't be parsed, lastMessageSent stays 0. In both cases
                                // the line is rewritten with the current time.
                                if (numLine == 5 && line.indexOf(":") > 0) { // line with timestamp is 5th
                                    int insIdx = line.indexOf(":") + 2;
                                    insIdx = Math.min(insIdx, line.length());
                                    String ts = line.substring(insIdx);
                                    try {
                                        lastMessageSent = Long.parseLong(ts);
                                    }
                                    catch (NumberFormatException e) {
                                        Logger.w("Can't parse timestamp from history file, timestamp: " + ts +
                                                ", file: " + newFile.getAbsolutePath());
                                    }
                                    line = line.substring(0, insIdx) + String.valueOf(now);
                                }
                                else if (numLine == 4 && line.indexOf(":") > 0) { // line with time is 4th
                                    int insIdx = line.indexOf(":") + 2;
                                    insIdx = Math.min(insIdx, line.length());
                                    line = line.substring(0, insIdx) + DateFormat.getDateTimeInstance().format(
                                            new Date(now));

                                }

                                pw.println(line);
                            }
                        }
                        else {
                            // new file: write the header first
                            fos = new FileOutputStream(newFile);
                            writeHistoryFileHeader(topic, fos, now, authorNickname, dialog, cle);
                        }

                        // export only messages that was not exported yet
                        if (pw == null) {
                            // For a new file pw is still null here, so it wraps the same stream
                            // the header was written to.
                            pw = new PrintWriter(fos);
                        }
                        // lastMessageSent is 0 for a new file or when the timestamp could not be
                        // parsed.
                        MessageManager.getInstance().exportAllMessagesFromDB(pw, cle, dialog, lastMessageSent);

                        // showFullPath chooses between the file's own path and its folder.
                        HistoryManager.this
                                .setLastSavedPath(showFullPath ? newFile.getAbsolutePath() : newFile.getParent());

                        setStatusCode(0);
                        // checkError flushes the writer's buffer into fos before reporting an
                        // error, so the text is written before the finally block closes the
                        // streams.
                        exportOk = !pw.checkError();

                        // The finally block still runs after this return, closing the streams and
                        // swapping in the temporary copy.
                        return;
                    }
                    catch (IOException e) {
                        Logger.e("error saving History on SD for file: " + newFile, e);
                        setStatusCode(2);
                    }
                    finally {
                        try {
                            // fos belongs to the temporary copy on a repeat export and to the
                            // history file itself on a first export.
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                            if (br != null) {
                                br.close();
                            }
                            if (isr != null) {
                                isr.close();
                            }
                            if (fis != null) {
                                fis.close();
                            }
                        }
                        catch (IOException e) {
                            Logger.e("Error closing export history file: " + newFile, e);
                        }
                        // When a temp copy was made, it replaces the original. If the export
                        // failed or the original can't be deleted, the temp copy is dropped and
                        // the original stays as it was.
                        if (tmpFile != null && tmpFile.exists()) {
                            // If renameTo fails after the delete, the export exists only as the
                            // .tmp file.
                            if (exportOk && newFile.delete()) {
                                tmpFile.renameTo(newFile);
                            }
                            else {
                                tmpFile.delete();
                            }
                        }
                    }
                }
            };
            thread.start();

        }
        else {
            Logger.i("No messages found for dialog: " + dialog);
            thread = null;
        }

        return thread;
    }

    /**
     * The first line passed in is the topic. For a dialog that is not a conference, the contact ID
     * is appended in angle brackets.
     */
    private void writeHistoryFileHeader(String firstLine, FileOutputStream fos, long now, String authorNickname,
            DialogContent dialog, ContactListElement cle) throws IOException {
        fos.write(IMplusApp.getInstance().getString(
                R.string.history_export_header,
                firstLine + (dialog == null || dialog.isConference() ? "" : "<" + cle.getID() + ">"),
                authorNickname,
                TransportManager.getTransportName(cle.getTransport()),
                DateFormat.getDateTimeInstance().format(new Date(now)), now).getBytes());

        fos.write("\n\n".getBytes());
    }

    public void setLastSavedPath(String path) {
        lastSavedPath = path;
    }

    public String getLastSavedPath() {
        return lastSavedPath;
    }

    /**
     * Gets the active activity on the calling thread, but builds and shows the toast inside a
     * handler post.
     */
    public void showToast(final String message) {
        final Activity current = IMplusApp.getActiveActivity();
        // When canShowToast refuses, the message is dropped rather than queued.
        if (Informer.canShowToast(shownToast, current)) {
            if (current != null) {
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        shownToast = Toast.makeText(current, message, Toast.LENGTH_LONG);
                        shownToast.setGravity(Gravity.BOTTOM, 0, 0);
                        shownToast.show();
                    }
                });
            }
            else { // no active activity - build a standalone toast
                // Without an activity, Informer builds the toast using the app name.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        shownToast = Informer.buildToast(IMplusApp.APP_NAME, message, Toast.LENGTH_LONG);
                        shownToast.show();
                    }
                });
            }
        }
    }

    public void showAlert(final String message) {
        IMplusApp.getInstance().displayInfoAlert(message, null);
    }

    /**
     * @return true is file name can be used
     */
    private boolean testIfFileNameIsValidAndCreate(File outFile) {

        // Returns true when the file already exists or createNewFile created it. Any exception,
        // such as a missing parent folder, is logged and yields false.
        boolean result = false;
        try {
            if (!outFile.exists()) {
                result = outFile.createNewFile();
            }
            else {
                result = true;
            }
        }
        catch (Exception ex) {
            Logger.e("Error creating history file " + outFile.getAbsolutePath(), ex);
        }

        return result;
    }

    /**
     * Returns null when the file can't be used, which is what drives the three-name fallback
     * during export.
     */
    private File createImplusHistoryFile(String baseFileName) {
        baseFileName = Utils.makeFilenameSafe(baseFileName);
        File result = new File(HistoryManager.HISTORY_DIR_PATH + baseFileName + ".txt");
        if (!testIfFileNameIsValidAndCreate(result)) {
            result = null;
        }

        return result;
    }
}
