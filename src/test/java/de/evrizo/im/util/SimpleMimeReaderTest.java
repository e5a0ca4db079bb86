package de.evrizo.im.util;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The avatar answer of /gate/get_avatar, read part by part as AvatarDownloader reads it. */
public class SimpleMimeReaderTest {

	@Test
	public void aBodyWithoutBoundaryHasNoParts() throws Exception {
		SimpleMimeReader reader = new SimpleMimeReader(new ByteArrayInputStream("Unauthorized\r\n".getBytes("ISO-8859-1")));

		assertFalse(reader.nextPart());
	}
}
