/*
 * Splitting on '&' before URL-decoding keeps an encoded '&' inside a topic, and fields after the
 * topic are dropped.
 */
package de.evrizo.im.beep;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** A conference list from the gate: '&'-joined records, each a URL-encoded "dlgid|topic". */
public class BeepConferenceParserTest {

	@Test
	public void decodesEachRecordBeforeSplittingIt() {
		// %7C decodes to '|', %26 to '&', '+' to a space, and %C3%BC is the UTF-8 form of ü.
		List<BeepConference> rooms = new BeepConferenceParser('I', "me").parse("d1%7CTea+%26+cake&d2%7CT%C3%BCr%7Cextra");

		assertEquals(2, rooms.size());
		assertEquals("d1", rooms.get(0).getGateDlgId());
		assertEquals("Tea & cake", rooms.get(0).getTopic());
		assertEquals("d2", rooms.get(1).getGateDlgId());
		assertEquals("T\u00fcr", rooms.get(1).getTopic());
	}
}
