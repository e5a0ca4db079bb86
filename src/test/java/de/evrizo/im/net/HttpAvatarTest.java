package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarUploader;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HttpAvatarTest {

	/** Bob sets his avatar (AvatarUploader, /gate/upload_avatar); the app gets it and shows it for Bob. */
	@Test
	public void avatarSetByTheOtherAccountIsShownForIt() throws Exception {
		de.evrizo.im.util.Logger.enableLog(true); org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
		GateTestSupport.Pair p = new GateTestSupport.Pair();
		final String[] updated = new String[1];
		IMplusApp.getTransport().addNetListener(new NetListener() {
			public void avatarUpdated(ContactListElement cle, String path) {
				updated[0] = cle.getID();
			}
		});
		// Bob's own session id, as the gate gives it to Bob's device
		p.b.send("Id ver(1) plt(test) inst() br(TEST) ");
		String bobSid = String.valueOf(p.b.await("Id").getParam("sid"));

		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = new File(IMplusApp.getInstance().getFilesDir(), "bob.jpg");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		HttpFileDescriptor desc = new HttpFileDescriptor();
		desc.filePath = file.getPath();
		desc.fileName = file.getName();
		new AvatarUploader(SettingsManager.getLastHostConnected(), bobSid, 'S', p.b.phone, desc, UploadDetailsActivity.getListener(null), false).run();

		for (int i = 0; i < 750 && updated[0] == null; i++)
			GateTestSupport.sleep(20);
		assertEquals(p.b.phone, updated[0]);
		BitmapDrawable shown = AvatarManager.getAvatarForContactInfo(p.bob());
		assertNotNull(p.bob().getAvatarHash());
		assertEquals(64, shown.getBitmap().getWidth());
	}
}
