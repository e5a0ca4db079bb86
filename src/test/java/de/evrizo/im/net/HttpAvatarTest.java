package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarUploader;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.sicher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HttpAvatarTest {

	private static File picture(String name) throws Exception {
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(IMplusApp.getInstance().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** The side menu's avatar menu (gallery): uploaded, then fetched back for the account itself. */
	@Test
	public void ownAvatarFromTheGalleryIsShownForTheAccount() throws Exception {
		GateTestSupport.Pair p = new GateTestSupport.Pair();
		pickFromSideMenu(picture("me.jpg"));

		ProtocolCommand hash = p.b.await("AvatarHash");
		assertEquals(p.a, hash.getId());
		// the upload's listener asks the gate for the account's avatar 3 s later
		for (int i = 0; i < 300 && !AvatarManager.existAvatarForAccount(p.a, 'S'); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			GateTestSupport.sleep(50);
		}
		assertTrue(AvatarManager.existAvatarForAccount(p.a, 'S'));
	}

	/** The side menu's avatar menu, "From gallery"; the gallery answers with the file. */
	private static void pickFromSideMenu(File file) {
		SettingsManager.setBooleanProperty(SettingsManager.KEY_BEEP_WIZARD_COMPLETED, true);
		SettingsManager.setBooleanProperty(SettingsManager.KEY_SHOW_WELCOME, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportFragmentManager().findFragmentById(R.id.left_side_menu).onContextItemSelected(new RoboMenuItem(R.id.menuContextManageAvatar_Gallery));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Runs the main looper until the upload details screen shows this text. */
	private static void awaitShown(UploadDetailsActivity screen, String text) {
		for (int i = 0; i < 750 && !text.equals(((TextView) screen.findViewById(R.id.uploadText)).getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			GateTestSupport.sleep(20);
		}
		assertEquals(text, ((TextView) screen.findViewById(R.id.uploadText)).getText().toString());
	}

	/** An avatar upload that can't reach the gate shows as failed; Retry sends it again, Cancel drops a failed one. */
	@Test
	public void uploadDetailsRetryAndCancel() throws Exception {
		new GateTestSupport.Pair();
		SettingsManager.setStringProperty(SettingsManager.CUSTOM_UPLOAD_URL, "http://127.0.0.1:" + GateTestSupport.gate().getHttpPort() + "/put.php");
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		SettingsManager.setStringProperty("customavatarport", String.valueOf(gone.getLocalPort()));
		pickFromSideMenu(picture("me.jpg"));
		UploadDetailsActivity screen = Robolectric.buildActivity(UploadDetailsActivity.class).setup().get();
		awaitShown(screen, "Upload failed me.jpg");
		screen.findViewById(R.id.retry_but).performClick();
		awaitShown(screen, "Uploaded me.jpg");

		pickFromSideMenu(picture("me2.jpg"));
		awaitShown(screen, "Upload failed me2.jpg");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.cancel_but).getVisibility());
		screen.findViewById(R.id.cancel_but).performClick();
		assertEquals(HttpFileDescriptor.UploadingStates.CANCELLED, UploadDetailsActivity.getUploadDescriptor().state);
		assertTrue(screen.isFinishing());
	}

	/** Bob sets his avatar (AvatarUploader, /gate/upload_avatar); the app gets it and shows it for Bob, until Bob removes it. */
	@Test
	public void avatarSetByTheOtherAccountIsShownForIt() throws Exception {
		GateTestSupport.Pair p = new GateTestSupport.Pair();
		AvatarManager.getInstance(); // the contacts screen has it loaded (its avatars table)
		final String[] updated = new String[1];
		IMplusApp.getTransport().addNetListener(new NetListener() {
			public void avatarUpdated(ContactListElement cle, String path) {
				updated[0] = cle.getID() + " " + (path != null);
			}
		});
		// Bob's own session id, as the gate gives it to Bob's device
		p.b.send("Id ver(1) plt(test) inst() br(TEST) ");
		String bobSid = String.valueOf(p.b.await("Id").getParam("sid"));

		File file = picture("bob.jpg");
		HttpFileDescriptor desc = new HttpFileDescriptor();
		desc.filePath = file.getPath();
		desc.fileName = file.getName();
		new AvatarUploader(SettingsManager.getLastHostConnected(), bobSid, 'S', p.b.phone, desc, UploadDetailsActivity.getListener(null), false).run();

		for (int i = 0; i < 750 && updated[0] == null; i++)
			GateTestSupport.sleep(20);
		assertEquals(p.b.phone + " true", updated[0]);
		BitmapDrawable shown = AvatarManager.getAvatarForContactInfo(p.bob());
		assertNotNull(p.bob().getAvatarHash());
		assertNotSame(AvatarManager.AVATAR_DEF_BIG, shown);

		updated[0] = null;
		new AvatarUploader(SettingsManager.getLastHostConnected(), bobSid, 'S', p.b.phone, null, UploadDetailsActivity.getListener(null), true).run();
		for (int i = 0; i < 750 && updated[0] == null; i++)
			GateTestSupport.sleep(20);
		assertEquals(p.b.phone + " false", updated[0]);
		assertSame(AvatarManager.AVATAR_DEF_BIG, AvatarManager.getAvatarForContactInfo(p.bob()));
	}
}
