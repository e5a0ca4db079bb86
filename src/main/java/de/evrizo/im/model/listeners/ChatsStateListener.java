/*
 * Callback contract for chat state changes: a dialog opened or closed, no unread messages left,
 * and no dialogs open.
 */
package de.evrizo.im.model.listeners;

import de.evrizo.im.newvisual.model.DialogContent;

/**
 * Listens to chats state changing.
 */
public interface ChatsStateListener {

    public void dialogClosed(final String dialogKey);

    public void noUnreadMessages();

    public void noOpenedDialogs();

    public void dialogOpened(final DialogContent dialog);
}
