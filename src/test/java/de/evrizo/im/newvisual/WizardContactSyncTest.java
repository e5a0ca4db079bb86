package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.sicher.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The wizard uploads the phone book; a registered number in it comes back as a contact with its key.
 * Step 7's avatar from the gallery is uploaded; the contact asking for it gets its hash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardTestSupport.WizardApp.class)
public class WizardContactSyncTest {

	@Test
	public void syncsContactsAndTheirKeys() throws Exception {
		WizardTestSupport.RawClient bob = new WizardTestSupport.RawClient("+4930555113", IMplusApp.getBeepKeyManager().getCurrentPublicKeyAsString());
		QaApp.addressBook("Bob", "+4930555113");
		WizardSicherActivity wizard = WizardTestSupport.startWizard();
		WizardTestSupport.register(wizard, "30555013");
		WizardTestSupport.setPasscode(wizard, "secret1");
		WizardTestSupport.awaitStep(wizard, WizardStep6SyncContactsAndKeys.class);
		WizardTestSupport.awaitStep(wizard, WizardStep7SetUserInfo.class);

		String key = ContactListElement.getCLEKey('S', bob.phone, "+4930555013");
		ContactListElement contact = IMplusApp.getContactList().get(key);
		assertNotNull(contact);
		assertEquals("Bob", contact.getName());
		assertTrue(IMplusApp.getBeepKeyManager().hasKeyForUser(key));

		File picture = new File(IMplusApp.getInstance().getFilesDir(), "me.jpg");
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		WizardTestSupport.step(wizard).onContextItemSelected(new RoboMenuItem(R.id.menuContextManageAvatar_Gallery));
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		WizardTestSupport.await("avatar upload", new Callable<Boolean>() {
			public Boolean call() {
				return UploadDetailsActivity.uploadFinishedAction != null;
			}
		});
		bob.send("AvatarReq tr(S) lgn(" + ProtocolCommand.escape(bob.phone) + ") id(" + ProtocolCommand.escape("+4930555013") + ")");
		assertFalse(String.valueOf(bob.await("AvatarReady").getParam("hash")).isEmpty());
		bob.close();
	}
}
