package de.evrizo.im.history;

import de.evrizo.im.model.Message;

import java.util.List;

/**
 * Callback base for history loading: every method has an empty body, so a subclass overrides only
 * the outcomes it needs.
 */
public class HistoryDownloadListener {

	public void historyLoadSuccessful(char tr, String lgn, String dlgId) {
		
	}

	public void historyLoadFailed(char tr, String lgn, String dlgId) {
		
	}

	public void historySearchDatesReceivedSuccessful(char tr, String lgn, String dlgID, List<HistoryDate> dates) {

	}

	public void historySearchMessagesWithPhraseLoadSuccessful(char tr, String lgn, String dlgID,
			List<Message> messages, String phrase) {

	}

}
