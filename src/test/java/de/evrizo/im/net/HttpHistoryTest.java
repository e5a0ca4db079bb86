package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evrizo.im.history.HistoryDate;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHistoryTest {

	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	private final HistoryDownloadListener listener = new HistoryDownloadListener() {
		public void historyLoadSuccessful(char tr, String lgn, String dlgId) { results.add("loaded"); }
		public void historyLoadFailed(char tr, String lgn, String dlgId) { results.add("failed"); }
		public void historySearchDatesReceivedSuccessful(char tr, String lgn, String dlgID, List<HistoryDate> dates) { results.add(dates); }
		public void historySearchMessagesWithPhraseLoadSuccessful(char tr, String lgn, String dlgID, List<Message> messages, String phrase) {
			results.add(messages);
		}
	};

	private Object next() throws InterruptedException {
		Object r = results.poll(15, TimeUnit.SECONDS);
		return r == null ? "nothing" : r;
	}

	/** Messages the gate relayed come back as the chat's history; a phrase is found by day and then read. */
	@SuppressWarnings("unchecked")
	@Test
	public void historyOfAChatIsLoadedAndSearched() throws Exception {
		GateTestSupport.Pair p = new GateTestSupport.Pair();
		SettingsManager.setStringProperty(SettingsManager.CUSTOM_HISTORY_HOST, "http://127.0.0.1:" + GateTestSupport.gate().getHttpPort());
		ContactListElement bob = p.bob();
		DialogContent dialog = DialogManager.getDialog(bob.getKey(), null);
		DialogManager.addOrMergeDialog(dialog);
		Message hello = new Message("", Message.OUTGOING, bob.getKey(), p.a, 'S', bob.getName(), "hello Bob", System.currentTimeMillis(), false, true);
		MessageManager.getInstance().sendMessage(bob, hello, dialog);
		p.b.await("Msg");
		// Bob's reply goes through the gate as plain text, so the history has a readable line
		p.b.send("Msg tr(S) id(" + ProtocolCommand.escape(p.a) + ") msgId(B-9) text(" + ProtocolCommand.escape("Lunch at noon") + ") lgn(" + ProtocolCommand.escape(p.b.phone) + ")");
		p.b.await("MsgStatus");

		HistoryDownloader.loadDialogHistory(dialog, HistoryDownloader.TODAY, listener);
		assertEquals("loaded", next());
		List<Message> chat = dialog.getMessages();
		assertEquals(2, chat.size());
		assertTrue(chat.get(0).isOutgoing());
		assertTrue(chat.get(1).isIncoming());
		assertEquals("Lunch at noon", chat.get(1).getText());

		HistoryDownloader.searchInDialogHistory(dialog, HistoryDownloader.WEEK, "lunch", listener);
		List<HistoryDate> days = (List<HistoryDate>) next();
		assertEquals(1, days.size());
		assertEquals(1, days.get(0).getCount());
		HistoryDownloader.loadHistoryForDateAndSearchString(dialog, days.get(0).getStartTime(), days.get(0).getEndTime(), "lunch", listener);
		List<Message> found = (List<Message>) next();
		assertEquals("Lunch at noon", found.get(found.size() - 1).getText());
	}

	/** The own messages in a group's history leave its participants as they are. */
	@Test
	public void groupHistoryKeepsTheAccountOutOfItsParticipants() throws Exception {
		GateTestSupport.Pair p = new GateTestSupport.Pair();
		SettingsManager.setStringProperty(SettingsManager.CUSTOM_HISTORY_HOST, "http://127.0.0.1:" + GateTestSupport.gate().getHttpPort());
		ContactListElement bob = p.bob();
		p.tm.inviteUserAndCreateBeepConference('S', p.a, bob.getKey(), Collections.singletonList(bob));
		String dlgId = p.b.await("Invite").getDlgID();
		p.ev.await("confCreated " + p.a);
		DialogContent group = DialogManager.getDialogByKey(DialogContent.generateDialogKey('S', p.a, dlgId));
		Message msg = new Message("", Message.OUTGOING, bob.getKey(), p.a, 'S', bob.getName(), "to all", System.currentTimeMillis(), false, true);
		MessageManager.getInstance().sendMessage(bob, msg, group);
		p.b.await("Msg");

		HistoryDownloader.loadDialogHistory(group, HistoryDownloader.TODAY, listener);
		assertEquals("loaded", next());
		assertEquals(Collections.singletonList(bob.getKey()), new ArrayList<String>(group.getUsers()));
	}
}
