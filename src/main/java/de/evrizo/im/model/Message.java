/*
 * Message models one chat entry (plain, system, file, voice or location, incoming or outgoing)
 * with its sender, text, timestamp, read/saved flags, delivery status and a SecuredParams bundle
 * holding a per-message password, salt, file details and TTL. Setting the text replaces rage-face
 * URLs and then extracts supported media links, which drive the preview flag and getLinks.
 * Delivery status moves only forward, except that failure is always accepted and an expired status
 * can be overwritten. Outgoing messages still being sent to the gate count as expired once
 * TIME_TO_EXPIRED has passed since their date. SecuredParams round-trips through a
 * semicolon-separated string for storage.
 */
package de.evrizo.im.model;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateFormat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.XMLMessageStructureParser;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLExtracter;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Message implements Comparable<Message> {

    /**
     * Inner, non-static class whose field order defines the serialized layout. The no-argument
     * form starts with the default TTL from SettingsManager and all string fields null.
     */
    public class SecuredParams {
        public String messagePassword;
        public String messageSalt;
        public String fileName;
        public String fileType;
        public String filePath;

        /**
         * Package-private and added to millisecond timestamps by Message, so it holds
         * milliseconds; setSecuredParams writes it directly after converting from seconds.
         */
        long ttl;

        public SecuredParams() {
            ttl = SettingsManager.getTTL();
        }

        /**
         * Parses the layout written by toStringRepresentation:
         * password;salt;fileName;fileType;filePath;ttl. Fields must not contain ';', since that
         * shifts the indices. Fewer than six parts throws ArrayIndexOutOfBoundsException, and a
         * non-numeric last part throws NumberFormatException. Fields that were null when written
         * come back as the literal string "null". Null or empty input falls back to the default
         * TTL.
         */
        public SecuredParams(String stringRepresentation) {
            if (StringUtils.isNotEmpty(stringRepresentation)) {
                String[] properties = stringRepresentation.split(";");
                messagePassword = properties[0];
                messageSalt = properties[1];
                fileName = properties[2];
                fileType = properties[3];
                filePath = properties[4];
                ttl = Long.parseLong(properties[5]);
            } else {
                ttl = SettingsManager.getTTL();
            }
        }

        /**
         * StringBuilder writes null fields as "null". Example: password "p", other strings null,
         * ttl 60000 gives "p;null;null;null;null;60000".
         */
        public String toStringRepresentation() {
            StringBuilder sequredParamsBuilder = new StringBuilder();
            sequredParamsBuilder.append(messagePassword).append(";");
            sequredParamsBuilder.append(messageSalt).append(";");
            sequredParamsBuilder.append(fileName).append(";");
            sequredParamsBuilder.append(fileType).append(";");
            sequredParamsBuilder.append(filePath).append(";");
            sequredParamsBuilder.append(ttl);
            return sequredParamsBuilder.toString();
        }
    }

    // Status constants.
    public static final int MESSAGE_STATUS_UNKNOWN = 0;
    /**
     * Numeric order matters because setMessageStatus accepts a new status only if it is larger,
     * with the exceptions noted there.
     */
    public static final int MESSAGE_STATUS_NONE = 1;
    public static final int MESSAGE_STATUS_SENDING_TO_GATE = 2; // We are sending message to gate.
    public static final int MESSAGE_STATUS_RECEIVED_ACCEPTED = 3; // Gate received and accepted message.
    public static final int MESSAGE_STATUS_FAILED = 4; // Gate said that message can't be delivered.
    public static final int MESSAGE_STATUS_PUSHED = 5;
    public static final int MESSAGE_STATUS_DELIVERED = 6;
    public static final int MESSAGE_STATUS_EXPIRED = 10;

    public static final String RECEIVED = "received";
    public static final String READED = "read";
    public static final String FAILED = "failed";
    public static final String PUSHED = "pushed";
    public static final String DELIVERED = "delivered";

    /**
     * Scaled by screen density once, at class initialisation. Example: density 2.0 gives 140
     * pixels.
     */
    public static final int PREVIEW_WIDTH = (int) (70 * IMplusApp.RESDENSITY);
    public static final int PREVIEW_HEIGHT = (int) (70 * IMplusApp.RESDENSITY);

    /**
     * Case-insensitive, and safe for null because the constant is the receiver. "ack" and
     * "received" both map to RECEIVED_ACCEPTED. Null, "expired" and any unknown string fall
     * through to NONE.
     */
    public static int messageStatusFromString(String strStatus) {
        if ("ack".equalsIgnoreCase(strStatus) || RECEIVED.equalsIgnoreCase(strStatus)) {
            return MESSAGE_STATUS_RECEIVED_ACCEPTED;
        } else if (DELIVERED.equalsIgnoreCase(strStatus)) {
            return MESSAGE_STATUS_DELIVERED;
        } else if (PUSHED.equalsIgnoreCase(strStatus)) {
            return MESSAGE_STATUS_PUSHED;
        } else if (FAILED.equalsIgnoreCase(strStatus)) {
            return MESSAGE_STATUS_FAILED;
        }
        return MESSAGE_STATUS_NONE;
    }

    /**
     * Not an exact inverse of messageStatusFromString. "Ack" parses back to RECEIVED_ACCEPTED and
     * "None" to NONE, but "SendToGate" and "expired" parse to NONE. UNKNOWN and any unlisted value
     * give "unknown".
     */
    public static String messageStatusToString(int intStatus) {
        switch (intStatus) {
            case Message.MESSAGE_STATUS_FAILED:
                return FAILED;
            case Message.MESSAGE_STATUS_PUSHED:
                return PUSHED;
            case Message.MESSAGE_STATUS_DELIVERED:
                return DELIVERED;
            case Message.MESSAGE_STATUS_NONE:
                return "None";
            case Message.MESSAGE_STATUS_SENDING_TO_GATE:
                return "SendToGate";
            case Message.MESSAGE_STATUS_RECEIVED_ACCEPTED:
                return "Ack";
            case Message.MESSAGE_STATUS_EXPIRED:
                return "expired";
        }
        return "unknown";
    }

    /**
     * Type codes. SYSTEM and BUY_OTR belong to neither isIncoming nor isOutgoing, and toString
     * prints "U" for every code above SYSTEM.
     */
    public static final byte INCOMING = 0;
    public static final byte OUTGOING = 1;
    public static final byte SYSTEM = 2;

    public static final byte BUY_OTR = 3;
    public static final byte FILE_INCOMING = 4;
    public static final byte FILE_OUTGOING = 5;
    public static final byte VOICE_INCOMING = 6;
    public static final byte VOICE_OUTGOING = 7;
    public static final byte LOCATION_INCOMING = 8;
    public static final byte LOCATION_OUTGOING = 9;

    /**
     * 15 * 60 * 1000 = 900000 ms, the window timeLeftToExpired allows an outgoing message to stay
     * in SENDING_TO_GATE.
     */
    public static final long TIME_TO_EXPIRED = 15 * 60 * 1000;


    private byte type = INCOMING;
    private String key = null, text = null;
    private long date, ttlExpirationTime;
    private String name, msgId = "";
    private char tr;
    private String login, formattedStr;
    private boolean isSaved, isRead, needShowTime = true, isLastVisibleMsg = false;
    private SecuredParams securedParams;
    private boolean shouldUploadMediaPreview = false;
    private String uploadSourcePath = null;
    private String uploadDescription = null;
    private URLExtracter urlExtracter = new URLExtracter();
    
    private int messageStatus = MESSAGE_STATUS_NONE;
    /**
     * Supported media links found in the text. Set to null by setText and refilled right away, so
     * it stays null only on instances built with Message(long).
     */
    private List<String> mLinks;

    /**
     * setText runs first, so rage-face replacement and link extraction happen here. A message
     * created already read counts its TTL from the message date. Example: date 1000 and ttl 60000
     * give ttlExpirationTime 61000. Unread messages get 0.
     */
    public Message(String msgid, byte type, String key, String login, char tr, String name, String text, long date,
            boolean isSaved, boolean isRead) {
        setMsgId(msgid);
        setKey(key);
        setText(text);
        this.name = name;
        this.type = type;
        this.login = login;
        this.tr = tr;
        this.date = date;
        this.isSaved = isSaved;
        this.isRead = isRead;
        this.formattedStr = null;
        this.securedParams = new SecuredParams();
        ttlExpirationTime = isRead ? date + getTTL() : 0;
    }

    /**
     * Date-only placeholder: key and name stay null, so isDateOnlyMessage returns true.
     * securedParams also stays null, so getTTL, getPassword, the file-name getters and
     * getSecurityAsString throw NullPointerException on such an instance.
     */
    public Message(long date) {
        this.date = date;
        this.formattedStr = null;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        this.isSaved = saved;
    }

    public String getLogin() {
        return login;
    }

    public char getTr() {
        return tr;
    }

    public byte getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    private boolean isContainsRageFaces;

    /**
     * Replacement runs before extraction, so links are looked for in the replaced text. mLinks is
     * cleared first so that extractLinks recomputes the links instead of keeping those of the old
     * text.
     */
    public void setText(String text) {
        isContainsRageFaces = SmileysManager.isContainsRageFaces(text);
        this.text = isContainsRageFaces ? SmileysManager.replaceUrls2RageFaces(text) : text;
        mLinks = null;
        shouldUploadMediaPreview = containsMediaPreview();
    }

    public String getUploadSourcePath() {
        return uploadSourcePath;
    }

    public void setUploadSourcePath(String uploadSourcePath) {
        this.uploadSourcePath = uploadSourcePath;
    }

    /**
     * The result is cached once it is non-null. A null source path makes new File throw
     * NullPointerException, which is caught and logged. The method then returns null and tries
     * again on the next call. Files that are neither image nor voice also leave it null.
     */
    public String getUploadDescription() {
        if (uploadDescription != null)
            return uploadDescription;

        File f = null;
        try {
            f = new File(getUploadSourcePath());
        } catch (NullPointerException e) {
            Logger.d("File getUploadDescription: " + getUploadSourcePath());
            Logger.e("NPE File getUploadDescription", e);
        }
        if (f != null) {
            if (Utils.isImage(f.getPath())) {
                // inJustDecodeBounds reads only the image dimensions, without allocating pixels,
                // giving text like "640x480 (size)".
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), opt);

                StringBuilder sb = new StringBuilder();
                sb.append(opt.outWidth).append("x").append(opt.outHeight);
                sb.append(" (").append(Utils.roundMemorySize(f.length())).append(")");

                uploadDescription = sb.toString();
            } else if (Utils.isVoice(f.getPath())) {
                Uri uri = null;
                try {
                    uri = Uri.fromFile(f);
                } catch (NullPointerException e) {
                    Logger.e("NPE when Voice getUploadDescription", e);
                }
                MediaPlayer mp = null;
                if (uri != null) {
                    mp = MediaPlayer.create(IMplusApp.getInstance(), uri);
                }

                StringBuilder sb = new StringBuilder();
                if (mp != null) {
                    // MediaPlayer reports milliseconds. Example: 125000 becomes 125 seconds and
                    // then "02:05". The player is released at once because it is needed only for
                    // the duration.
                    sb.append(getFormatedDuration(mp.getDuration() / 1000));
                    mp.release();
                } else {
                    sb.append("00:00");
                }
                sb.append(" (").append(Utils.roundMemorySize(f.length())).append(")");
                uploadDescription = sb.toString();
            }
        }

        return uploadDescription;
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    /**
     * Formatted once with the device's time format and cached. Later changes to date or settings
     * are not reflected.
     */
    public String getStringDate() {
        if (formattedStr == null) {
            formattedStr = formatTimeDate(date);
        }
        return formattedStr;
    }

    public static String formatTimeDate(long date) {
        IMplusApp context = IMplusApp.getInstance();
        return DateFormat.getTimeFormat(context)
                .format(date);
    }

    /**
     * Shared static formatters using the default locale and time zone; hh is the 12-hour hour
     * field.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' hh:mm:ss");
    private static final SimpleDateFormat sdffull = new SimpleDateFormat(
            "dd/MM/yyyy 'at' hh:mm:ss.SSS");
    private static final SimpleDateFormat sdfcompare = new SimpleDateFormat(
            "dd/MM/yyyy");

    /**
     * Any formatting failure is logged, and the empty string is returned.
     */
    public String getFormattedDate() {
        String s = "";
        try {
            s = sdf.format(new Date(date));
        } catch (Throwable th) {
            Logger.e("Error while getFormattedDate at Message", th);
        }
        return s;
    }

    public String getFormattedDataWithMS() {
        String s = "";
        try {
            s = sdffull.format(new Date(date));
        } catch (Throwable th) {
            Logger.e("Error while getFormattedDataWithMS at Message", th);
        }
        return s;
    }

    /**
     * The pattern is day/month/year, so messages on the same calendar day give equal strings.
     */
    public String getYMDDate() {
        String s = "";
        try {
            s = sdfcompare.format(new Date(date));
        } catch (Throwable th) {
            Logger.e("Error while getYMDDate at Message", th);
        }
        return s;
    }

    /**
     * Orders by date, ascending. A null argument sorts before this message, so the result is 1.
     * Equal dates give 0 regardless of the other fields.
     */
    public int compareTo(Message another) {
        int res = 0;
        if (another != null) {
            if (getDate() == another.getDate()) {
                res = 0;
            } else {
                if (getDate() > another.getDate()) {
                    res = 1;
                } else {
                    if (getDate() < another.getDate()) {
                        res = -1;
                    }
                }
            }
        } else {
            res = 1;
        }
        return res;
    }

    /**
     * Unlike the constructor, marking a message read starts the TTL countdown from the current
     * time rather than from the message date. Marking it unread resets the expiry to 0.
     */
    public void setRead(boolean isRead) {
        this.isRead = isRead;
        ttlExpirationTime = isRead ? System.currentTimeMillis() + getTTL() : 0;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isDateOnlyMessage() {
        return key == null && name == null;
    }

    public void setNeedShowTime(boolean needShowTime) {
        this.needShowTime = needShowTime;
    }

    public boolean isNeedShowTime() {
        return needShowTime;
    }

    public void setLastVisibleMsg(boolean isLastVisibleMsg) {
        this.isLastVisibleMsg = isLastVisibleMsg;
    }

    public boolean isLastVisibleMsg() {
        return isLastVisibleMsg;
    }

    /**
     * True when login and name are equal, including when both are null.
     */
    public boolean isItMyEchoMessage() {
        return StringUtils.equals(login, name);
    }    
    
    /**
     * Compact log line starting with the type letter, then the saved and read flags, e.g. "OSR|"
     * for a saved, read outgoing message.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case INCOMING:
                sb.append("I");
                break;
            case OUTGOING:
                sb.append("O");
                break;
            case SYSTEM:
                sb.append("S");
                break;
            default:
                sb.append("U");
                break;
        }

        if (isSaved)
            sb.append("S");
        else
            sb.append("-");

        if (isRead)
            sb.append("R");
        else
            sb.append("-");

        sb.append("|");

        sb.append(getFormattedDataWithMS());
        sb.append("|from: ").append(name).append("(").append(login).append(") ");
        sb.append("|key: ").append(key);
        sb.append("|msgId: ").append(msgId);
        sb.append("|").append(messageStatusToString(messageStatus));

        if(IMplusApp.loggingWithPrivateDataEnabled){
            sb.append("|text: \"").append(text).append("\"");
        } else {
            // Without private-data logging, only the text's hash code is shown, or 0 for null
            // text, so log lines can be matched without exposing the content.
            sb.append("|text: \"*hidden:").append(text == null ? 0 : text.intern().hashCode()).append("*\"");
        }

        return sb.toString();
    }

    /**
     * Example: after DELIVERED (6), a late PUSHED (5) is ignored and an equal status is ignored
     * too. FAILED is always taken, and once the status is EXPIRED any status replaces it.
     */
    public void setMessageStatus(int messageStatus) {
        if (messageStatus > this.messageStatus || messageStatus == MESSAGE_STATUS_FAILED
                || this.messageStatus == MESSAGE_STATUS_EXPIRED) {
            this.messageStatus = messageStatus;
        }
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    /**
     * Reports EXPIRED from elapsed time without storing it in messageStatus.
     */
    public int getMessageStatusEx() {
        return isExpired() ? MESSAGE_STATUS_EXPIRED : messageStatus;
    }

    /**
     * Only outgoing messages in SENDING_TO_GATE are timed. The method returns the milliseconds
     * left, or -1 once the time is up, and 0 for all other messages. Example: sent at T and
     * checked at T + 16 min gives 900000 - 960000 = -60000, which is reported as -1.
     */
    public long timeLeftToExpired() {
        if (type == OUTGOING && messageStatus == MESSAGE_STATUS_SENDING_TO_GATE) {
            long expired = date + TIME_TO_EXPIRED - System.currentTimeMillis();
            if (expired <= 0) {
                expired = -1;
            }
            return expired;
        } else {
            return 0;
        }
    }

    public boolean isExpired() {
        return timeLeftToExpired() == -1;
    }

    /**
     * Checks only the plain OUTGOING type, not FILE_OUTGOING or VOICE_OUTGOING.
     */
    public boolean shouldUploadPreview() {
        return type == OUTGOING && StringUtils.isNotEmpty(uploadSourcePath);
    }

    public boolean shouldUploadMediaPreview() {
        return shouldUploadMediaPreview;
    }

    /**
     * Runs only while mLinks is null, so each text is scanned once. It keeps only the links the
     * extractor accepts as supported media.
     */
    private void extractLinks() {
        if (mLinks == null) {
            List<String> links = urlExtracter.extract(text);
            mLinks = new ArrayList<String>();
            for (String link : links) {
                if (urlExtracter.isSupportedMediaLink(link)) {
                    mLinks.add(link);
                }
            }
        }
    }

    private boolean containsMediaPreview() {
        extractLinks();
        return mLinks != null && mLinks.size() > 0;
    }

    public List<String> getLinks() {
        return mLinks;
    }

    /**
     * The duration is in seconds, and fields are prepended. Example: 3725 gives 1 h, 2 min, 5 s.
     * That builds "05", then ":05", then "02:05", and finally "01:02:05". The hours field appears
     * only when it is non-zero.
     */
    private String getFormatedDuration(int duration) {
        int hours = duration / 3600;
        int minuts = duration % 3600 / 60;
        int seconds = duration % 60;

        StringBuilder sb = new StringBuilder();
        sb.append(seconds);
        if (seconds < 10) {
            sb.insert(0, 0);
        }
        sb.insert(0, ":");
        sb.insert(0, minuts);
        if (minuts < 10) {
            sb.insert(0, "0");
        }
        if (hours != 0) {
            sb.insert(0, ":");
            sb.insert(0, hours);
            if (hours < 10) {
                sb.insert(0, "0");
            }
        }
        return sb.toString();
    }

    private boolean isEncrypted;

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    /**
     * Clears the encryption flag along with the type change, as changeTypeToSystem does.
     */
    public void changeTypeToBuyOTR() {
        isEncrypted = false;
        type = BUY_OTR;
    }

    public void changeTypeToSystem() {
        isEncrypted = false;
        type = SYSTEM;
    }

    /**
     * Requires both that the text contained rage faces when it was set and that the feature is
     * currently enabled.
     */
    public boolean isContainsRageFaces() {
        return isContainsRageFaces && SettingsManager.isRageFacesEnabled();
    }

    /**
     * File and voice entries show the original file name from securedParams, location entries show
     * a fixed label, and everything else shows the text.
     */
    public String getAdapterText() {
        return isFile() ? getOriginalFileName() : isVoice() ? getOriginalFileName() : isLocation() ? "Incoming location"
                : getText();
    }

    public long getTTLExpirationTime() {
        return this.ttlExpirationTime;
    }

    public long getTTL() {
        return this.securedParams.ttl;
    }

    public boolean isFile() {
        return type == FILE_INCOMING || type == FILE_OUTGOING;
    }

    public boolean isVoice() {
        return type == VOICE_INCOMING || type == VOICE_OUTGOING;
    }

    public boolean isLocation() {
        return type == LOCATION_INCOMING || type == LOCATION_OUTGOING;
    }

    /**
     * Unlike getLinks, this extracts again on each call and returns the first link of any kind, or
     * an empty string when there is none.
     */
    public String getUrlFromText() {
        List<String> links = urlExtracter.extract(text);
        return links.size() > 0 ? links.get(0) : "";
    }

    public String getOriginalFileName() {
        return securedParams.fileName;
    }

    public String getOriginalFilePath() {
        return securedParams.filePath;
    }

    /**
     * The message entry's time is in seconds, so 30 becomes 30000 ms. Salt, file type and file
     * path are left unchanged.
     */
    public void setSecuredParams(XMLMessageStructureParser.MessageEntry messageEntry) {
        securedParams.ttl = messageEntry.time * 1000L; // Convert seconds to millis.
        securedParams.fileName = messageEntry.additional;
        securedParams.messagePassword = messageEntry.key;
    }

    public void setOriginalFileNameToSecuredParams(String fileName) {
        securedParams.fileName = fileName;
    }

    public void setOriginalPathToSecuredParams(String filePath) {
        securedParams.filePath = filePath;
    }

    public String getPassword() {
        return securedParams.messagePassword;
    }

    public void setPassword(String password) {
        securedParams.messagePassword = password;
    }

    /**
     * Replaces the whole object. Null or empty input gives the default TTL with all string fields
     * null.
     */
    public void setSecuredParams(String stringRepresentation) {
        this.securedParams = new SecuredParams(stringRepresentation);
    }

    public String getSecurityAsString() {
        return securedParams.toStringRepresentation();
    }

    /**
     * Must stay in step with the static isIncoming(int) below.
     */
    public boolean isIncoming() {
        return type == INCOMING 
                || type == FILE_INCOMING 
                || type == VOICE_INCOMING
                || type == LOCATION_INCOMING;
    }

    public static boolean isIncoming(int type) {
        return type == INCOMING 
                || type == FILE_INCOMING 
                || type == VOICE_INCOMING
                || type == LOCATION_INCOMING;
    }

    public boolean isOutgoing() {
        return type == OUTGOING 
                || type == FILE_OUTGOING 
                || type == VOICE_OUTGOING
                || type == LOCATION_OUTGOING;
    }

    /**
     * Returns "Incoming" labels for outgoing file, voice and location types too.
     */
    public String getNotificationText() {
        return isFile() ? "Incoming file" : isVoice() ? "Incoming voice" : isLocation() ? "Incoming location" : "New message";
    }
    
    public boolean isFileTypeMessage() {
        return isFile() || isVoice();
    }
    
    /**
     * Static counterpart of isFileTypeMessage; location types are excluded.
     */
    public static boolean isFileType(int type) {
        return  type == FILE_INCOMING 
                || type == VOICE_INCOMING 
                || type == FILE_OUTGOING 
                || type == VOICE_OUTGOING;
    }
    
    /**
     * Returns the live object, so changes made through it alter this message and its serialized
     * form.
     */
    public SecuredParams getSecurity() {
        return securedParams;
    }
}
