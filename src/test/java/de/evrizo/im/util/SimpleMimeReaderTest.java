/*
 * Feeds SimpleMimeReader a multipart body built in memory and walks it in the order a caller must
 * use: nextPart, then that part's headers and data. The first part has several headers and binary
 * data, the second has one header and empty data, and the closing boundary ends the walk. A second
 * test shows that a body with no boundary line yields no part.
 */
package de.evrizo.im.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The avatar answer of /gate/get_avatar, read part by part as AvatarDownloader reads it. */
public class SimpleMimeReaderTest {

	@Test
	public void readsEachAvatarPartWithItsHeadersAndBinaryBody() throws Exception {
		// image bytes that hold CR LF and a dash pair, which must stay in the data
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', '-', '-', 0, (byte) 0xff };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The preamble before the first boundary is skipped. ISO-8859-1 turns each char into
		// exactly one byte.
		body.write(("preamble\r\n--xyz\r\nIMPlus-Hash: h1\r\nIMPlus-Tr: K\r\nIMPlus-UserID: bob%40host\r\n"
				+ "IMPlus-Lgn: me\r\ncontent-length: 10\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(image);
		// The blank line ends the second part's headers, and its data is empty up to the next
		// boundary line.
		body.write("\r\n--xyz\r\nIMPlus-Hash: h2\r\n\r\n\r\n--xyz--\r\n".getBytes("ISO-8859-1"));

		SimpleMimeReader reader = new SimpleMimeReader(new ByteArrayInputStream(body.toByteArray()));

		assertTrue(reader.nextPart());
		String headers = reader.getPartHeader();
		assertEquals("h1", SimpleMimeReader.getHeaderValue(headers, "IMPlus-Hash"));
		assertEquals("bob%40host", SimpleMimeReader.getHeaderValue(headers, "IMPlus-UserID"));
		// The header was written as content-length, so this lookup must ignore case.
		assertEquals("10", SimpleMimeReader.getHeaderValue(headers, "Content-Length"));
		assertArrayEquals(image, reader.getPartDataAsBytes());

		assertTrue(reader.nextPart());
		assertNull(SimpleMimeReader.getHeaderValue(reader.getPartHeader(), "Content-Length"));
		assertEquals(0, reader.getPartDataAsBytes().length);

		// The closing boundary, with its trailing dashes, ends the walk.
		assertFalse(reader.nextPart());
	}

	@Test
	public void aBodyWithoutBoundaryHasNoParts() throws Exception {
		SimpleMimeReader reader = new SimpleMimeReader(new ByteArrayInputStream("Unauthorized\r\n".getBytes("ISO-8859-1")));

		assertFalse(reader.nextPart());
	}
}
