/*
 * Collects integer notification identifiers as interface constants, which are implicitly public,
 * static and final. The eleven values are all distinct, so posting under one constant does not
 * replace a notification posted under another.
 */
package de.evrizo.im.model;

public interface NotificationTypes {

    static final int CONNECTION_FAILED_NOTIFICATION_ID = 4370;
    static final int AUTH_REQUEST_NOTIFICATION_ID = 4374;
    static final int GATE_CONNECTION_ERROR_NOTIFICATION_ID = 4373;
    static final int UPDATE_AVAILABLE_NOTIFICATION_ID = 4375;
    static final int STATUSBAR_RUNNING_NOTIFICATION_ID = 4376;
    static final int UPLOADING_NOTIFICATION_ID = 4377;
    static final int COMMON_NEW_MESSAGE_NOTIFICATION_ID = 4384;
    static final int PUSH_SYSTEM_MESSAGE_NOTIFICATION_ID = 4385;
    static final int ACTIVE_CHAT_MESSAGE_NOTIFICATION_ID = 4386;
    static final int INACTIVE_CHAT_MESSAGE_NOTIFICATION_ID = 4387;
    static final int NEW_EMAIL_NOTIFICATION_ID = 4388;
}
