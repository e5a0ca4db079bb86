package de.evrizo.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links in message text: all of them for getUrlFromText, only previewable media for getLinks. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinksTest {

	@Test
	public void keepsOnlyMediaLinksForPreviews() {
		Message message = new Message(0L);
		message.setText("see https://upload.example/page, then www.youtube.com/watch?v=x1 and (http://img.example/a.PNG).");

		assertEquals("https://upload.example/page", message.getUrlFromText());
		assertTrue(message.shouldUploadMediaPreview());
		assertEquals(Arrays.asList("http://www.youtube.com/watch?v=x1", "http://img.example/a.PNG"), message.getLinks());
	}
}
