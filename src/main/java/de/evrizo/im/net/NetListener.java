/*
 * Every callback is an empty method, so a subclass overrides only the events it handles and the
 * others do nothing. The events cover login and connection results, contact-list and status
 * delivery, messages and their delivery status, conference joins and leaves, rooms, typing,
 * avatars, user info and secured conferences. Most methods identify the transport by a char,
 * together with a dialog ID or login name. Others pass a TransportDescriptor or a
 * ContactListElement instead.
 */
package de.evrizo.im.net;

import de.evrizo.im.beep.BeepConference;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.xmpp.XMPPRoom;

import java.util.List;

/**
 * The superclass of all listener classes whose intended meaning is
 * "call me when something network happened"
 */
public class NetListener {

    public void setRealLogin(final String email, boolean isJid) {}

    public void connectionSuccessful(final char transport, final String dialogID, final byte reconId) {}

    /**
     * The default ignores forceDisconnect, errorCode and errorUrl; an override decides what to do
     * with them.
     */
    public void connectionFailed(final char transport, final String dialogID, final String message,
                                 boolean forceDisconnect, final int errorCode, final String errorUrl) {}

    public void connectivityStateChange(final boolean isWiFiConnection) {}

    public void contactListElementReceived(final ContactListElement cle) {}

    public void contactListElementEndReceived(final TransportDescriptor t) {}

    /**
     * The status arrives as a byte, separately from the psm and display name strings.
     */
    public void statusChanged(final TransportDescriptor td, final String dialogID, final byte status,
                              final String psm, final String displayName, final boolean isDisplayNameOriginal) {}

    public void endStatusListReceived(final char transport, final String dialogID) {}

    public void messageReceived(final Message message, final char transport, final String connLogin,
                                final String dialogID, final boolean isConfMessage) {}

    public void messageStatusReceived(final String messageID, final String userKey, final int statusCode) {}

    public void registrationSuccesful() {}

    public void registrationErrorOccured(final String errorMessage) {}

    public void contactDeleted(final char transport, final String connLogin, final String userID) {}

    public void avatarUpdated(final ContactListElement elem, String avatarUrl) {
    }

    public void transportAvatarUpdated(final char transport, final String loginName) {
    }

    /**
     * This callback and elementLeft take the same arguments, differing only in the add/remove
     * flag. Each carries a timestamp alongside the conference key.
     */
    public void elementJoined(final ContactListElement el, final String confKey, boolean add, final long timestamp) {}

    public void elementLeft(final ContactListElement el, final String confKey, boolean remove, final long timestamp) {}

    public void globalStatusChanged(final byte status, final String psm) {}

    public void transportDisconnected(final char transport, final String dialogID) {}

    public void transportStateChanged(final TransportDescriptor td) {}

    public void chatTopicChanged(final String topic, final String confKey){}

    /**
     * typingStarted and typingFinished share one signature, so both need overriding to track
     * typing on and off.
     */
    public void typingStarted(final char transport, final String login, final String user, final String conference){}

    public void typingFinished(final char transport, final String login, final String user, final String conference){}

    public void userInfoReceived(final UserInfo userInfo) {}

    public void invitationtToXMPPConferenceReceived(final ContactListElement oldCle, final String newCleKey) {}

    public void cleHashReceived(final TransportDescriptor td) {}

    public void roomCreated(final String roomName, final long timestamp) {}

    /**
     * The room list is passed as a List, which the default body never touches.
     */
    public void roomListReceived(final char transport, final String dialogID, final List<XMPPRoom> roomList) {}

    public void securedConferenceListReceived(final char transport, final String userName, final List<BeepConference> conferenceList) {}

    public void securedConferenceCreated(final char transport, final String userName, final String myScreenname) {}

    /**
     * The name of who cleared the chat arrives, "" when it was the account itself.
     */
    public void clearMessagesReceived(final String dialogKey, final String cleanerName) {}

    public void securedConferenceAdded(final char transport, final String user, final String myScreenname) {}

    public void securedKeyAckReceived(final char transport, final String userName, final String hash) {}

    public void userInfoWasSet() {}

    public void securedCurrentKeyHashOnGateReceived(final char transport, final String userName, final String hash) {}
}
