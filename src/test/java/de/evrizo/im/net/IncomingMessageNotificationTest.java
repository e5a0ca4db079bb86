package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.RSASecureKeyGenerator;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A message for a chat not on screen is decrypted, notified, and the notification opens it; quick messages all show. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageNotificationTest extends ChatScreenSupport {

	@Test
	public void messageNotifiesAndTheNotificationOpensTheChat() throws Exception {
		Pair p = new Pair();
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		ContactListElement bob = p.bob();
		p.b.sendMessage(p.a, "hi Alice");
		p.ev.await("msg hi Alice");

		Notification n = awaitNotification(4384);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		String key = DialogContent.generateDialogKey(bob, bob.getKey());
		assertEquals(key, open.getStringExtra(ChatFragment.DIALOG_ID));
		assertEquals(1, DialogManager.getDialogByKey(key).getNewMessageCount());

		Robolectric.buildActivity(MainActivity.class, open).setup();
		Intent chatIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, chatIntent).setup().get();
		awaitShown(chat, "hi Alice");

		n.deleteIntent.send();
		settle();
		assertFalse(Informer.displayedNotifications.containsKey(4384));
	}

	/** A message arriving in the chat on screen is read at once, so its lifetime runs. */
	@Test
	public void messageInTheOpenChatIsRead() throws Exception {
		Pair p = new Pair();
		ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(p.bob(), null));
		p.b.sendMessage(p.a, "gone soon");
		assertTrue(awaitShown(chat, "gone soon").isRead());
	}

	@Test
	public void quickMessagesAllShowInTheOpenChat() throws Exception {
		Pair p = new Pair();
		ChatFragmentActivity chat = openChat(TransportManager.findAndUpdateDialogProperties(p.bob(), null));
		// meanwhile the app encrypts message keys for Bob on another thread, as sending does
		final PublicKey bobsKey = IMplusApp.getBeepKeyManager().getPublicKeyForContact(p.bob().getKey());
		final AtomicBoolean sending = new AtomicBoolean(true);
		new Thread() {
			public void run() {
				while (sending.get()) {
					try {
						IMplusApp.getTransport().getBeepSecurity().encriptPasswordString("x", bobsKey, RSASecureKeyGenerator.PADDING_OAEP);
					} catch (Exception e) {
					}
				}
			}
		}.start();
		try {
			for (int i = 0; i < 10; i++)
				p.b.sendMessage(p.a, "quick " + i);
			for (int i = 0; i < 10; i++)
				awaitShown(chat, "quick " + i);
		} finally {
			sending.set(false);
		}
	}

	private static Notification awaitNotification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 200; i++) {
			settle();
			Notification n = shadowOf(nm).getNotification(id);
			if (n != null)
				return n;
		}
		StringBuilder ids = new StringBuilder();
		for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
			ids.append(s.getId()).append(' ').append(s.getNotification().tickerText).append(", ");
		throw new AssertionError("no notification " + id + " among " + ids);
	}
}
