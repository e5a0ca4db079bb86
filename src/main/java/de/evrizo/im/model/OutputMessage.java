/*
 * Packages what is needed to send one message: the recipient, the text, dialog and message ids, a
 * SecureEncryptorDecryptor type, the file name and the password. The values are copied out of a
 * Message at construction, so later changes to that Message do not reach this object. Each
 * instance expires fifteen minutes after it is built.
 */
package de.evrizo.im.model;

import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.newvisual.model.DialogContent;

public class OutputMessage {

    private ContactListElement user;
    private String message, dialogID, msgID;
    private SecureEncryptorDecryptor.MessageType msgType;
    private String msgAdditionalInfo;
    private long expiredTime;
    private String password;

    public OutputMessage(ContactListElement user, Message msg, String dialogID) {
        this.user = user;
        this.message = msg.getText();
        this.dialogID = dialogID;
        msgID = msg.getMsgId();
        // Converts the Message's byte type constant with MessageType.fromInteger.
        msgType = SecureEncryptorDecryptor.MessageType.fromInteger(msg.getType());
        msgAdditionalInfo = msg.getOriginalFileName();
        password = msg.getPassword();
        // Counted from construction time, not from the message's own date as in
        // Message.timeLeftToExpired.
        expiredTime = System.currentTimeMillis() + Message.TIME_TO_EXPIRED;
    }

    public OutputMessage(ContactListElement user, String message, String dialogID, String msgID) {
        this.user = user;
        this.message = message;
        this.dialogID = dialogID;
        this.msgID = msgID;
        // Text-only variant, so the additional info and password stay null.
        msgType = SecureEncryptorDecryptor.MessageType.TYPE_TEXT;
        expiredTime = System.currentTimeMillis() + Message.TIME_TO_EXPIRED;
    }

    public ContactListElement getUser() {
        return user;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String dialogID) {
        this.dialogID = dialogID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * Recomputed on each call, so it follows any change made by setDialogID.
     */
    public String getDialogKey() {
        return DialogContent.generateDialogKey(user, dialogID);
    }

    public SecureEncryptorDecryptor.MessageType getType() {
        return msgType;
    }

    public String getAdditionalParams() {
        return msgAdditionalInfo;
    }

    public String getPassword() {
        return password;
    }
}
