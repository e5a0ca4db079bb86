package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.beep.secure.XMLMessageStructureParser;
import de.evrizo.im.beep.secure.files.EncryptedFileDownloader;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.beep.secure.files.FileMetaData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.HttpDownloadNotification;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HttpFileTransferTest {

	private GateTestSupport.Pair p;
	private DialogContent dialog;

	@Before
	public void pair() throws Exception {
		p = new GateTestSupport.Pair();
		SettingsManager.setStringProperty(SettingsManager.CUSTOM_UPLOAD_URL, "http://127.0.0.1:" + GateTestSupport.gate().getHttpPort() + "/put.php");
		dialog = DialogManager.getDialog(p.bob().getKey(), null);
		DialogManager.addOrMergeDialog(dialog);
	}

	private static File file(String name, String text) throws Exception {
		File f = new File(IMplusApp.getInstance().getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** A file picked in the open chat shows its row there; Bob's device downloads and decrypts it. */
	@Test
	public void sentFileIsDownloadedAndDecryptedByTheOtherAccount() throws Exception {
		File f = file("notes.txt", "secret notes");
		ChatFragmentActivity chat = ChatScreenSupport.openChat(dialog);
		ChatScreenSupport.fragment(chat).onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals("notes.txt", ((TextView) row(chat, "notes.txt").findViewById(R.id.chat_file_name)).getText().toString());

		// Bob's device: the message carries the link, the file name and the file's key
		ProtocolCommand m = p.b.await("Msg");
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		XMLMessageStructureParser.MessageEntry entry = sec.getMessageEntryFromData(m.getText());
		String link = sec.decryptMessageFromGate(entry, p.b.phone);
		sec.decryptAdditionalFromGate(entry, p.b.phone);
		assertEquals("notes.txt", entry.additional);
		HttpFileDescriptor d = new HttpFileDescriptor();
		d.targetUri = link;
		d.fileName = entry.additional;
		d.tr = 'S';
		d.cleId = p.a;
		d.pass = entry.key;
		d.dialogKey = "bob";
		new EncryptedFileDownloader(null, d, 0).run();
		File opened = new File(IMplusApp.getInstance().getFilesDir(), "bob-notes.txt");
		assertTrue(sec.decryptFile(EncryptedFilesManager.getInstance().getFileMetaData("notes.txt").getPathToEncryptedFile(), opened.getPath(), entry.key, p.b.phone));
		assertEquals("secret notes", new String(Files.readAllBytes(opened.toPath()), "UTF-8"));
	}

	/** Bob uploads an encrypted file (HttpFileUploader) and sends its link; the app downloads and opens it. */
	@Test
	public void receivedFileIsDownloadedAndOpened() throws Exception {
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		String password = sec.generarePassword();
		File enc = new File(IMplusApp.getInstance().getFilesDir(), "photo.enc");
		assertTrue(sec.encryptFile(file("photo-src.txt", "a picture").getPath(), enc.getPath(), p.a, password));
		HttpFileDescriptor up = new HttpFileDescriptor();
		up.filePath = enc.getPath();
		up.fileName = "photo.enc";
		final String[] link = new String[1];
		new HttpFileUploader(null, up, new HttpFileListener() {
			public HttpUploadNotification uploadStarted(HttpFileDescriptor desc) { return new HttpUploadNotification(IMplusApp.getInstance(), 1, desc); }
			public HttpDownloadNotification downloadStarted(HttpFileDescriptor desc) { return null; }
			public void uploadFailed() { }
			public void uploadSucceed(String url) { link[0] = url; }
			public void downloadSucceed(String url, String fileName) { }
			public void uploadCanceled() { }
		}, 0).run();
		assertTrue(link[0], link[0].startsWith("http://127.0.0.1:"));

		ContactListElement app = new ContactListElement('S', p.a, p.b.phone, false);
		IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(app, IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString(), "h");
		String text = sec.encryptMessageForUser(app, null, link[0], password, false, SecureEncryptorDecryptor.MessageType.TYPE_FILE, "photo.txt");
		p.b.send("Msg tr(S) id(" + ProtocolCommand.escape(p.a) + ") msgId(B-2) text(" + ProtocolCommand.escape(text) + ") lgn(" + ProtocolCommand.escape(p.b.phone) + ")");
		p.ev.await("msg " + link[0]);
		Message received = p.ev.messages.get(0);
		assertEquals("photo.txt", received.getOriginalFileName());

		// the chat holding the file: its row, then the row's menu: download, then view
		ChatFragmentActivity chat = ChatScreenSupport.openChat(dialog);
		row(chat, "photo.txt");
		menu(chat, 5, "photo.txt");
		FileMetaData data = EncryptedFilesManager.getInstance().getFileMetaData("photo.txt");
		for (int i = 0; i < 750 && (data == null || !data.isLoaded()); i++) {
			GateTestSupport.sleep(20);
			data = EncryptedFilesManager.getInstance().getFileMetaData("photo.txt");
		}
		menu(chat, 6, "photo.txt");
		Intent view = null;
		for (int i = 0; i < 750 && view == null; i++) {
			GateTestSupport.sleep(20);
			view = shadowOf(chat).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("a picture", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	/** The position of the file message with this name in the chat's list. */
	private static int position(ChatFragmentActivity chat, String fileName) {
		ChatMessageAdapter adapter = ChatScreenSupport.fragment(chat).getMessageAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).isFile() && fileName.equals(adapter.getItem(i).getOriginalFileName()))
				return i;
		throw new AssertionError("not in the chat: " + fileName);
	}

	/** The row the chat draws for the file. */
	private static View row(ChatFragmentActivity chat, String fileName) {
		return ChatScreenSupport.fragment(chat).getMessageAdapter().getView(position(chat, fileName), null, new ListView(chat));
	}

	/** An item of the file row's menu in the chat. */
	private static void menu(ChatFragmentActivity chat, int id, String fileName) {
		final int position = position(chat, fileName);
		ChatScreenSupport.fragment(chat).onContextItemSelected(new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}
}
