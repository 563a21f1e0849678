/*
 * Writes Trillian .log text into an AIM folder, reads it back through TrInFolder's session
 * readers, and checks the dates, owners and texts. It also checks timestamp-format translation and
 * the percent encoding of XML attributes. A fresh ScriptedFrontEnd is installed before each test
 * so that warnings can be read from it.
 */
package net.melvora.immerge;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How Trillian .log sessions and XML attributes are read. */
public class TrillianRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ScriptedFrontEnd fe;

	@Before
	public void setUp() {
		fe = ScriptedFrontEnd.install();
	}

	/** Reads the sessions of one .log file as a Trillian input folder does. */
	List<Session> sessions(String text) throws Exception {
		File dir = tmp.newFolder();
		Samples.write(new File(dir, "AIM/bob.log"), text);
		// mapSessReaders fills userSR by user, and bob.log is expected under the key "bob"; only
		// its first reader is used.
		TrInFolder folder = (TrInFolder) TrInFolder.plugin().newInstance(dir, true);
		Hashtable<String, Vector<SessionReadable>> userSR = new Hashtable<String, Vector<SessionReadable>>();
		folder.mapSessReaders(userSR, 0);
		SessionReadable reader = userSR.get("bob").get(0);
		List<Session> sessions = new Vector<Session>();
		// readSession returns false once no session is left; getSession gives the session just
		// read.
		while (reader.readSession())
			sessions.add(reader.getSession());
		return sessions;
	}

	static Date utc(String date) {
		return Date.from(java.time.Instant.parse(date));
	}

	@Test
	public void sessionHeadersWithAndWithoutZone() throws Exception {
		List<Session> s = sessions(
			"Session Start (me:bob): Thu May 21 03:13:44 2009 -0400\n[03:14] bob: zoned\n" +
			"Session Close (bob): Thu May 21 03:20:00 2009 -0400\n\n" +
			"Session Start (me:bob): Fri May 22 03:13:44 2009\n[03:14] bob: plain\n" +
			"Session Close (bob): Fri May 22 03:20:00 2009\n\n");
		assertEquals(2, s.size());
		// 03:13:44 at -0400 is 07:13:44 UTC; the stamp [03:14] takes the header's date and zone,
		// giving 07:14.
		assertEquals(utc("2009-05-21T07:13:44Z"), s.get(0).getDate());
		assertEquals(utc("2009-05-21T07:14:00Z"), s.get(0).getMessages().get(0).getDate());
		// With no zone, the header time is expected as UTC unchanged.
		assertEquals(utc("2009-05-22T03:13:44Z"), s.get(1).getDate());
		assertEquals(utc("2009-05-22T03:14:00Z"), s.get(1).getMessages().get(0).getDate());
		assertEquals("me", s.get(1).getOwnerID());
	}

	@Test
	public void aFirstLineMissingItsFirstThreeLettersStartsASession() throws Exception {
		// The first three letters of the header are cut off, yet it still starts a session, and
		// getOriginal gives back the full header.
		Session s = sessions("sion Start (me:bob): Thu May 21 03:13:44 2009 +0000\n[03:14] bob: hi\n").get(0);
		assertEquals("me", s.getOwnerID());
		assertEquals("bob", s.getUserNick());
		assertTrue(s.getOriginal().startsWith("Session Start (me:bob):"));
		assertEquals("hi", s.getMessages().get(0).getText());
	}

	@Test
	public void stampsAreResolvedAgainstThePreviousMessage() throws Exception {
		List<Message> m = sessions(
			"Session Start (me:bob): Thu May 21 14:05:30 2009 +0000\n" +
			"[02:05 PM] bob: same minute\n continued\n\n again\n" +
			"[11:58 PM] bob: late\n[12:02 AM] bob: next day\n" +
			"[12:02:05 AM] * bob waves\n[00:02:09] *** away\n* bob\n").get(0).getMessages();
		// The 02:05 PM stamp falls in the header's minute and takes the header's seconds,
		// 14:05:30, instead of :00.
		assertEquals(utc("2009-05-21T14:05:30Z"), m.get(0).getDate());
		// Lines starting with a space continue the message without that space, and an empty line
		// inside the message is kept.
		assertEquals("same minute\ncontinued\n\nagain", m.get(0).getText());
		assertEquals(utc("2009-05-21T23:58:00Z"), m.get(1).getDate());
		// 12:02 AM after 11:58 PM rolls over to the next day.
		assertEquals(utc("2009-05-22T00:02:00Z"), m.get(2).getDate());
		// stamps with seconds start action and system lines too, and an action may have no text
		assertEquals(6, m.size());
		assertEquals("waves", m.get(3).getText());
		assertEquals(utc("2009-05-22T00:02:05Z"), m.get(3).getDate());
		assertEquals("away", m.get(4).getText());
		// "* bob" has no stamp, yet it counts as the sixth message: an action from bob with empty
		// text.
		assertEquals("bob", m.get(5).getFromName());
		assertEquals("", m.get(5).getText());
	}

	@Test
	public void trillianTimestampFormatsBecomeDatePatterns() {
		// Per these expectations, %h gives HH and %H gives hh with %a as a; %D and %N give day and
		// month numbers, %d and %n give names, and plain words are quoted.
		assertEquals("'at' HH:mm", TrLogReader.translateDateFormat("at %h:%m").toPattern());
		assertEquals("[hh:mm:ss a]", TrLogReader.translateDateFormat("[%H:%m:%s %a]").toPattern());
		assertEquals("dd.MM EEEE MMMM", TrLogReader.translateDateFormat("%D.%N %d %n").toPattern());
	}

	@Test
	public void xmlAttributesArePercentEncodedAndDecoded() {
		String text = "a <b> & c  café 日本";
		String encoded = TrXMLWriter.encode(text);
		assertTrue(encoded, encoded.matches("[A-Za-z0-9_%]*"));
		assertEquals("a%20%26lt%3Bb%3E", encoded.substring(0, 16));
		assertEquals(text, TrXMLReader.decode(encoded));
		// a character split by the end of a 256-byte chunk
		String longText = "x".repeat(255) + "é" + "x".repeat(253) + "日本";
		assertEquals(longText, TrXMLReader.decode(TrXMLWriter.encode(longText)));

		// The invalid escape %zz stays literal with a warning, while %25 still decodes to a
		// percent sign.
		assertEquals("50%zz%", TrXMLReader.decode("50%zz%25"));
		assertTrue(fe.transcript.toString().contains("Read invalid entity '%zz', treating as literal."));
	}
}
