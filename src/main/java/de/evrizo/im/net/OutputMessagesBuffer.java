/*
 * Keeps a process-wide, static buffer of outgoing chat messages in two collections. messageQue
 * maps a message ID to a message that is waiting for a state report. messageForSending holds
 * messages in arrival order until a connection for their transport and login takes them. Every add
 * method checks isEmpty before adding, and when the whole buffer was empty it asks MessageManager
 * to schedule its expiry timer, which then uses getExpiredMessage for timed-out IDs and
 * getNextTimeOut for the delay to the next deadline. getMessageForSend drains matching messages,
 * returnToSendBuffer re-queues unsent ones, and every method except getMsgID and getMessageById
 * locks the class.
 */
package de.evrizo.im.net;

import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SmileysManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

/**
 * Buffer for messages to send
 */
public class OutputMessagesBuffer {

    private static final Random randomGen = new Random();
    private static final Hashtable<String, OutputMessage> messageQue = new Hashtable<String, OutputMessage>();

    private static final LinkedBlockingQueue<OutputMessage> messageForSending = new LinkedBlockingQueue<OutputMessage>();

    public static String getMsgID(ContactListElement cle) {
        // Joins "A", the transport char, the current millis and a random number in 0 to 999998, so
        // IDs made in the same millisecond for the same transport differ only in the random part.
        return "A" + cle.getTransport() + "-" + System.currentTimeMillis() + "-" + randomGen.nextInt(999999);
    }

    public static synchronized boolean addMessageToBuffer(ContactListElement user, String message, String dialogID, String msgID, SecureEncryptorDecryptor.MessageType messageType) {
        // Measured before the put, so the timer is scheduled only for the message that turns an
        // empty buffer non-empty.
        boolean wasEmpty = isEmpty();
        // put returns the previous value, so a duplicate msgID replaces the stored message,
        // returns false and schedules nothing.
        boolean notFoundMessage = messageQue.put(msgID, new OutputMessage(user, message, dialogID, msgID)) == null;
        if (notFoundMessage && wasEmpty) {
            // added first message to outputMessageBuffer
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
        return notFoundMessage;
    }

    public static synchronized void processMessageState(String msgID, int msgSt) {
        // Only state 3 removes the entry; any other state, or an unknown ID, leaves the buffer
        // unchanged.
        if (messageQue.containsKey(msgID) && msgSt == 3) {
            messageQue.remove(msgID);
        }
    }

    public static synchronized String getDialogId(String msgId) {
        OutputMessage msg = messageQue.get(msgId);
        // An unknown ID gives an empty string, never null.
        return msg == null ? "" : msg.getDialogID();
    }

    public static synchronized boolean isEmpty() {
        // Both collections must be empty; the add methods use this to detect the first message of
        // an empty buffer.
        return messageQue.isEmpty() && messageForSending.isEmpty();
    }

    public static synchronized Hashtable<String, String> getExpiredMessage() {
        // Stays null when nothing has expired, so callers get null rather than an empty map.
        Hashtable<String, String> ht = null;
        long ct = System.currentTimeMillis();
        Iterator<Map.Entry<String, OutputMessage>> it = messageQue.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OutputMessage> item = it.next();
            if (item.getValue().getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable<String, String>();
                }
                ht.put(item.getKey(), item.getValue().getDialogKey());
            }
        }
        // Removal runs as a second pass because removing through the map while iterating its entry
        // set would make Hashtable's fail-fast iterator throw.
        if (ht != null) {
            Iterator<Map.Entry<String, String>> its = ht.entrySet().iterator();
            while (its.hasNext()) {
                Map.Entry<String, String> n = its.next();
                messageQue.remove(n.getKey());
            }
        }

        // Expired messages still waiting to be sent are reported but stay queued;
        // getMessageForSend drops them on its next scan. An ID present in both collections ends up
        // with the dialog key of the queued message.
        Iterator<OutputMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            OutputMessage bm = its.next();
            if (bm.getExpiredTime() < ct) {
                if (ht == null) {
                    ht = new Hashtable<String, String>();
                }
                ht.put(bm.getMsgID(), bm.getDialogKey());
            }
        }

        return ht;
    }

    public static synchronized long getNextTimeOut() {
        // Returns -1 when no deadline lies ahead. The first non-negative delay is taken as is, and
        // a later one replaces it only if smaller and above 2 ms: delays 50, 1, 30 give 50, then
        // 50, then 30, while delays 1, 50 give 1.
        long t = -1, ct = System.currentTimeMillis(), d;
        Iterator<Map.Entry<String, OutputMessage>> it = messageQue.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OutputMessage> item = it.next();

            d = item.getValue().getExpiredTime() - ct;
            if (d >= 0) {
                if (t == -1)
                    t = d;
                else if (d < t && d > 2)
                    t = d;
            }
        }

        Iterator<OutputMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            OutputMessage bm = its.next();

            d = bm.getExpiredTime() - ct;
            if (d >= 0) {
                if (t == -1)
                    t = d;
                else if (d < t && d > 2)
                    t = d;
            }
        }
        return t;
    }

    public static synchronized void addToSendBuffer(ContactListElement user, Message message, String dialogID) {
        boolean wasEmpty = isEmpty();
        // Rewrites the caller's Message object in place before queuing it.
        message.setText(SmileysManager.replaceRageFaces2Urls(message.getText()));
        messageForSending.add(new OutputMessage(user, message, dialogID));
        if (wasEmpty) {
            // added first message to outputMessage buffer
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
    }

    public static synchronized void addToSendBuffer(ContactListElement user, String message, String dialogID, String msgID) {
        boolean wasEmpty = isEmpty();
        // Only the queued message carries the converted text; the caller's string is unchanged.
        final String s = SmileysManager.replaceRageFaces2Urls(message);
        messageForSending.add(new OutputMessage(user, s, dialogID, msgID));
        if (wasEmpty) {
            // added first message to outputMessage buffer
            MessageManager.getInstance().sheduleExpiredMessagesTimer();
        }
    }

    /**
     * A message taken by getMessageForSend that is not sent yet waits again, with its deadline.
     */
    public static synchronized void returnToSendBuffer(OutputMessage message) {
        // Appends at the tail, so a returned message goes behind any queued meanwhile, and its
        // stored expiry time is kept.
        messageForSending.add(message);
    }

    public static synchronized List<OutputMessage> getMessageForSend(char trID, String login) {
        final long ct = System.currentTimeMillis();
        List<OutputMessage> messages = new ArrayList<OutputMessage>();
        // LinkedBlockingQueue supports removal through its iterator. Expired and user-less
        // messages are dropped without being reported, matching messages move to the result in
        // queue order, and the rest stay.
        Iterator<OutputMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            OutputMessage outputMessage = its.next();
            if (outputMessage.getExpiredTime() < ct) {
                its.remove();
                continue; // skip expired messages
            }
            final ContactListElement bmUser = outputMessage.getUser();
            if (bmUser == null) {
                its.remove();
                continue; // drop messages without a user
            }
            // StringUtils.equals treats two null logins as equal.
            if (bmUser.getTransport() == trID && StringUtils.equals(bmUser.getLgn(), login)) {
                messages.add(outputMessage);
                its.remove();
            }
        }
        return messages;
    }

    /**
     * Unlike the other readers, this method takes no lock and scans only messageForSending, so IDs
     * held in messageQue are not found; a null messageId matches nothing.
     */
    public static OutputMessage getMessageById(String messageId) {
        OutputMessage message = null;
        Iterator<OutputMessage> its = messageForSending.iterator();
        while (its.hasNext()) {
            message = its.next();
            if (message != null && message.getMsgID() != null && message.getMsgID().equals(messageId)) {
                return message;
            }
        }
        return null;
    }
}
