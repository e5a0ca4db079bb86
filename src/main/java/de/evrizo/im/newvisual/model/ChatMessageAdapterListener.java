/*
 * Callback that receives the Message for which an adapter's getView was called.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.model.Message;

public interface ChatMessageAdapterListener
{
	public void getViewCalledFor(Message message);
}
