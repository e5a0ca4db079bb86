package de.evrizo.im.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a multipart MIME body part by part. The boundary is taken from the first line that starts
 * with "--", so the stream can be read without the Content-Type of the response. Each part is read
 * whole by nextPart(); its data ends before the CRLF (or LF) that precedes the next boundary line.
 */
public class SimpleMimeReader {

	private final InputStream in;
	private byte[] delimiter;
	private boolean finished;
	private String partHeader;
	private byte[] partData;

	public SimpleMimeReader(InputStream in) {
		this.in = new BufferedInputStream(in);
	}

	/**
	 * False after the closing boundary ("--boundary--") or at the end of the stream. A part cut
	 * short by the end of the stream is still returned, with the data that arrived.
	 */
	public boolean nextPart() throws IOException {
		partHeader = null;
		partData = null;
		if (finished) {
			return false;
		}
		String line;
		if (delimiter == null) {
			// the preamble before the first boundary is skipped
			while ((line = readLine()) != null && !line.startsWith("--")) {
			}
			if (line == null) {
				finished = true;
				return false;
			}
			delimiter = ("\n" + line).getBytes("ISO-8859-1");
		}
		StringBuilder headers = new StringBuilder();
		while ((line = readLine()) != null && line.length() > 0) {
			headers.append(line).append("\r\n");
		}
		if (line == null) {
			finished = true;
			return false;
		}
		partHeader = headers.toString();

		Buffer data = new Buffer();
		int b;
		while ((b = in.read()) != -1) {
			data.write(b);
			if (data.endsWith(delimiter)) {
				break;
			}
		}
		if (b == -1) {
			finished = true;
			partData = data.toByteArray();
		} else {
			partData = data.withoutTail(delimiter.length);
			// the rest of the boundary line: "--" marks the last part
			line = readLine();
			finished = line == null || line.startsWith("--");
		}
		return true;
	}

	/** The header lines of the current part, each ended by CRLF. */
	public String getPartHeader() {
		return partHeader;
	}

	public byte[] getPartDataAsBytes() {
		return partData;
	}

	/**
	 * The trimmed value of the first header line whose name matches, ignoring case; null if none.
	 */
	public static String getHeaderValue(String headers, String name) {
		if (headers != null) {
			for (String line : headers.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
					return line.substring(colon + 1).trim();
				}
			}
		}
		return null;
	}

	/** A line without its CR LF, read as ISO-8859-1; null at the end of the stream. */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static class Buffer extends ByteArrayOutputStream {

		boolean endsWith(byte[] tail) {
			if (count < tail.length) {
				return false;
			}
			for (int i = 0; i < tail.length; i++) {
				if (buf[count - tail.length + i] != tail[i]) {
					return false;
				}
			}
			return true;
		}

		/** The bytes before the tail, without a CR just before it. */
		byte[] withoutTail(int tailLength) {
			int end = count - tailLength;
			if (end > 0 && buf[end - 1] == '\r') {
				end--;
			}
			return Arrays.copyOf(buf, end);
		}
	}
}
