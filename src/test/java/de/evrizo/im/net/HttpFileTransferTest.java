/*
 * Tests encrypted file transfer over the gate's HTTP upload. Before each test, a pair is made, the
 * custom upload URL is pointed at the gate's HTTP port, and Bob's dialog is given to
 * DialogManager. The first test sends a file from the app the way the chat does, then plays Bob's
 * device by hand: it decrypts the link and the name, downloads the file and decrypts it. The
 * second test has Bob encrypt and upload a file and send its link. It then checks that the app
 * downloads the file and starts a view intent whose data holds the plain content.
 */
package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.beep.secure.SecureEncryptorDecryptor;
import de.evrizo.im.beep.secure.XMLMessageStructureParser;
import de.evrizo.im.beep.secure.files.EncryptedFileDownloader;
import de.evrizo.im.beep.secure.files.EncryptedFilesManager;
import de.evrizo.im.beep.secure.files.FileMetaData;
import de.evrizo.im.beep.secure.files.SecuredFilesPathHelper;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.HttpDownloadNotification;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpFileTransferTest {

	/**
	 * These three fields are rebuilt by pair() before each test.
	 */
	private GateTestSupport.Pair p;
	private ContactListElement bob;
	private DialogContent dialog;

	@Before
	public void pair() throws Exception {
		p = new GateTestSupport.Pair();
		SettingsManager.setStringProperty(SettingsManager.CUSTOM_UPLOAD_URL, "http://127.0.0.1:" + GateTestSupport.gate().getHttpPort() + "/put.php");
		bob = p.bob();
		// addOrMergeDialog gives the dialog to DialogManager, so later calls that pass its dialog
		// key work on the same dialog.
		dialog = DialogManager.getDialog(bob.getKey(), null);
		DialogManager.addOrMergeDialog(dialog);
	}

	/**
	 * Writes text as UTF-8 into the files directory, replacing any earlier file with the same
	 * name.
	 */
	private static File file(String name, String text) throws Exception {
		File f = new File(IMplusApp.getInstance().getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The app sends a file to Bob as the chat screen does; Bob's device downloads and decrypts it. */
	@Test
	public void sentFileIsDownloadedAndDecryptedByTheOtherAccount() throws Exception {
		File f = file("notes.txt", "secret notes");
		HttpFileDescriptor desc = new HttpFileDescriptor();
		desc.filePath = f.getPath();
		desc.fileName = f.getName();
		desc.fileSize = f.length();
		// The descriptor ties the upload to the dialog, the account and the recipient; the same
		// path and name are also copied into the Message's secured params below.
		desc.dialogKey = dialog.getDialogKey();
		desc.tr = 'S';
		desc.lgn = p.a;
		desc.cleId = bob.getID();
		Message msg = new Message("", SecuredFilesPathHelper.getFileType(desc.filePath, desc.fileName), bob.getKey(), bob.getLgn(), 'S', bob.getName(), "",
				System.currentTimeMillis(), false, true);
		msg.setOriginalPathToSecuredParams(desc.filePath);
		msg.setOriginalFileNameToSecuredParams(desc.fileName);
		// The file is registered, the message is pre-sent, and only then does the upload start
		// with this descriptor.
		EncryptedFilesManager.getInstance().addNewFileFromMessage(msg);
		MessageManager.getInstance().preSendFileMessage(bob, msg, dialog);
		EncryptedFilesManager.getInstance().startFileUpload(desc, bob, msg, dialog, 0);

		// Bob's device: the message carries the link, the file name and the file's key
		ProtocolCommand m = p.b.await("Msg");
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		XMLMessageStructureParser.MessageEntry entry = sec.getMessageEntryFromData(m.getText());
		// decryptMessageFromGate yields the link, and decryptAdditionalFromGate fills
		// entry.additional in place with the file name.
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
		// run() downloads on the test thread; the encrypted copy is then found through
		// getFileMetaData under the file's name.
		new EncryptedFileDownloader(null, d, 0).run();
		File opened = new File(IMplusApp.getInstance().getFilesDir(), "bob-notes.txt");
		// Bob's side decrypts into bob-notes.txt with the key carried in the message, and the text
		// must match the original.
		assertTrue(sec.decryptFile(EncryptedFilesManager.getInstance().getFileMetaData("notes.txt").getPathToEncryptedFile(), opened.getPath(), entry.key, p.b.phone));
		assertEquals("secret notes", new String(Files.readAllBytes(opened.toPath()), "UTF-8"));
	}

	/** Bob uploads an encrypted file (HttpFileUploader) and sends its link; the app downloads and opens it. */
	@Test
	public void receivedFileIsDownloadedAndOpened() throws Exception {
		SecureEncryptorDecryptor sec = IMplusApp.getTransport().getBeepSecurity();
		// A fresh password encrypts the file for the app's account, and the same password goes
		// inside the message below.
		String password = sec.generarePassword();
		File enc = new File(IMplusApp.getInstance().getFilesDir(), "photo.enc");
		assertTrue(sec.encryptFile(file("photo-src.txt", "a picture").getPath(), enc.getPath(), p.a, password));
		HttpFileDescriptor up = new HttpFileDescriptor();
		up.filePath = enc.getPath();
		up.fileName = "photo.enc";
		final String[] link = new String[1];
		// uploadStarted returns a real notification. Of the other callbacks, only uploadSucceed
		// does anything: it keeps the URL the gate returns.
		new HttpFileUploader(null, up, new HttpFileListener() {
			public HttpUploadNotification uploadStarted(HttpFileDescriptor desc) { return new HttpUploadNotification(IMplusApp.getInstance(), 1, desc); }
			public HttpDownloadNotification downloadStarted(HttpFileDescriptor desc) { return null; }
			public void uploadFailed() { }
			public void uploadSucceed(String url) { link[0] = url; }
			public void downloadSucceed(String url, String fileName) { }
			public void uploadCanceled() { }
		}, 0).run();
		// If the assertion fails, its message is the link itself.
		assertTrue(link[0], link[0].startsWith("http://127.0.0.1:"));

		// Bob encrypts for the app using the app's own current key, stored under a contact for the
		// app, just as RawClient.sendMessage does.
		ContactListElement app = new ContactListElement('S', p.a, p.b.phone, false);
		IMplusApp.getBeepKeyManager().addOrReplacePublicKeyForContact(app, IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString(), "h");
		// A TYPE_FILE message carries the password and the name photo.txt, so the app sees a file
		// name that differs from the uploaded photo.enc.
		String text = sec.encryptMessageForUser(app, null, link[0], password, false, SecureEncryptorDecryptor.MessageType.TYPE_FILE, "photo.txt");
		p.b.send("Msg tr(S) id(" + ProtocolCommand.escape(p.a) + ") msgId(B-2) text(" + ProtocolCommand.escape(text) + ") lgn(" + ProtocolCommand.escape(p.b.phone) + ")");
		// The received message's text is the link, so the msg event is matched on the link.
		p.ev.await("msg " + link[0]);
		Message received = p.ev.messages.get(0);
		assertEquals("photo.txt", received.getOriginalFileName());

		// the chat's tap on the file: download, then view
		EncryptedFilesManager.getInstance().startFileDownload("photo.txt", dialog.getDialogKey());
		FileMetaData data = EncryptedFilesManager.getInstance().getFileMetaData("photo.txt");
		// Polls up to 750 × 20 ms until the file's metadata exists and is loaded; null is handled
		// until the download registers it.
		for (int i = 0; i < 750 && (data == null || !data.isLoaded()); i++) {
			GateTestSupport.sleep(20);
			data = EncryptedFilesManager.getInstance().getFileMetaData("photo.txt");
		}
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		// With ACTION_VIEW, decryptFile ends by starting an activity from chat. That intent's data
		// points at the decrypted file, which is read below.
		EncryptedFilesManager.getInstance().decryptFile(dialog, received, bob, "photo.txt", chat, Intent.ACTION_VIEW);
		Intent view = null;
		// The started intent is polled for up to about 15 s.
		for (int i = 0; i < 750 && view == null; i++) {
			GateTestSupport.sleep(20);
			view = shadowOf(chat).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("a picture", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}
}
