/*
 * Checks each log format by writing sample files into a temporary folder, adding plugin folders as
 * the console's -i and -o options do, running IMmerge.merge and comparing what the output folders
 * hold. setUp runs before each test. It installs a scripted front end whose transcript and answers
 * the tests read, points the settings at a fresh ini file, clears the folders that IMmerge still
 * holds from the last test, and sets the owner options of the ICQ and MSN plugins.
 */
package net.melvora.immerge;

import static net.melvora.immerge.Samples.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import com.freeware.inifiles.INIFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading and writing each format and the multipass merge, through IMmerge. */
public class FormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ScriptedFrontEnd fe;

	@Before
	public void setUp() throws Exception {
		fe = ScriptedFrontEnd.install();
		IMmerge.settingsINI = new INIFile(tmp.newFile("immerge.ini").getPath());
		IMmerge.clearFolders();
		setPluginOption(ICQHRInFolder.plugin(), "ownerUIN", 12345);
		setPluginOption(ICQLiteInFolder.plugin(), "ownerUIN", 12345);
		setPluginOption(MSNInFolder.plugin(), "ownerID", "me@hotmail.com");
	}

	/**
	 * Reads the plugin's option map, changes one key and hands the whole map back through
	 * setOptions.
	 */
	static void setPluginOption(Plugin<?> plugin, String key, Object value) {
		Map<String, Object> options = plugin.getOptions();
		options.put(key, value);
		plugin.setOptions(options);
	}

	/** Adds a folder of the plugin to the merge, as the console's -i and -o options do. */
	LogFolder add(Plugin<?> plugin, String path) {
		// newInstance gives either an input or an output folder, and its type decides which of
		// IMmerge's lists it joins.
		LogFolder folder = plugin.newInstance(new File(tmp.getRoot(), path), true);
		if (folder instanceof LogInFolder)
			IMmerge.addSourceFolder2((LogInFolder) folder);
		else
			IMmerge.addOutputFolder2((LogOutFolder) folder);
		return folder;
	}

	String out(String path) throws Exception {
		return read(new File(tmp.getRoot(), path));
	}

	@Test
	public void trillianLogsAreReadAndWrittenWithTheirOptions() throws Exception {
		// bob1 uses 12-hour times, has a message continued on a second line and gives no zone;
		// bob2 gives its zone as +0200.
		String bob1 = "Session Start (me:bob): Thu May 21 23:58:44 2009\n" +
			"[11:58 PM] bob: late\n[12:02 AM] me: after midnight\n second line\n" +
			"Session Close (bob): Fri May 22 00:03:00 2009\n";
		String bob2 = "Session Start (me:bob): Sat May 23 10:00:00 2009 +0200\n[10:00] bob: tz\n" +
			"Session Close (bob): Sat May 23 10:05:00 2009 +0200\n";
		// the first line has lost its first three letters
		write(new File(tmp.getRoot(), "tr/AIM/Query/bob.log"), bob1.substring(3) + "\n" + bob2 + "\n");
		write(new File(tmp.getRoot(), "tr/IRC/Channel/#chan.log"),
			"Session Start (me:#chan): Sun May 24 10:00:00 2009 +0000\n[10:00] carl: hi all\n" +
			"Session Close (#chan): Sun May 24 10:01:00 2009 +0000\n\n");
		write(new File(tmp.getRoot(), "tr/ICQ/Query/55555.xml"), TR_XML);
		add(TrInFolder.plugin(), "tr");
		add(TrOutFolder.plugin(), "out");
		LogFolder opt = add(TrOutFolder.plugin(), "opt");
		// opt stops inheriting, so its own options apply: seconds in the time prefix, no Query
		// folder and no zone, as its ICQ log below shows.
		opt.setInherit(false);
		Map<String, Object> options = opt.getOptions();
		options.put("dispTime", 3);
		options.put("dispTimeFormat", "[%h:%m:%s]");
		options.put("useQuery", false);
		options.put("noTZ", true);
		opt.setOptions(options);
		assertTrue(IMmerge.merge());

		// The bob log is written back whole, with the three lost letters restored, a byte order
		// mark first and two blank lines after each session.
		assertEquals("\uFEFF" + bob1 + "\n\n" + bob2 + "\n\n", out("out/AIM/Query/bob.log"));
		String xml = out("out/AIM/Query/bob.xml");
		assertTrue(xml, xml.contains("time=\"1242950324\" medium=\"AIM\" to=\"me\" from=\"bob\" from_display=\"bob\" text=\"late\""));
		// This message falls on the next day. 1242950520 − 1242950324 = 196 s, the step from the
		// session start at 23:58:44 to 00:02:00, while the 11:58 PM message keeps the start's
		// seconds.
		assertTrue(xml, xml.contains("time=\"1242950520\" medium=\"AIM\" to=\"bob\" from=\"me\" from_display=\"me\" text=\"after%20midnight%0A%20second%20line\""));
		assertTrue(xml, xml.contains("time=\"1243065600\""));
		assertTrue(out("out/IRC/Channel/#chan.log").contains("carl: hi all"));
		// The ICQ session is read only from the XML file, yet it reaches both output folders, each
		// formatted by that folder's own options.
		assertTrue(out("opt/ICQ/55555.log").contains("\n\n\nSession Start (12345:55555): Fri May 22 11:00:24 2009\n" +
			"[11:00:30] Me: xml <b> café\nSession Close (55555): Fri May 22 11:06:40 2009\n\n\n"));
		assertTrue(out("out/ICQ/Query/55555.log").contains("Session Start (12345:55555): Fri May 22 11:00:24 2009 +0000\n[11:00] Me:"));
	}

	@Test
	public void trillianXmlAttributesArePercentEncoded() throws Exception {
		write(new File(tmp.getRoot(), "tr/ICQ/Query/55555.xml"), TR_XML);
		write(new File(tmp.getRoot(), "tr/ICQ/Query/777.log"), "Session Start (12345:777): Thu May 21 03:13:44 2009 +0000\n" +
			"[03:13] 777: a <b> & c\nSession Close (777): Thu May 21 03:20:00 2009 +0000\n\n");
		add(TrInFolder.plugin(), "tr");
		add(TrOutFolder.plugin(), "out");
		assertTrue(IMmerge.merge());

		// The XML input is written back unchanged. In the message from the log, < and & become
		// entities before percent encoding, while > is only percent encoded.
		assertEquals(TR_XML, out("out/ICQ/Query/55555.xml"));
		assertTrue(out("out/ICQ/Query/55555.log").contains("Me: xml <b> café\n"));
		assertTrue(out("out/ICQ/Query/777.xml").contains("from_display=\"777\" text=\"a%20%26lt%3Bb%3E%20%26amp%3B%20c\""));
	}

	@Test
	public void icqHistoryReaderOffersNamesAndTellsSentByColour() throws Exception {
		write(new File(tmp.getRoot(), "icqh/55555.html"), ICQHR);
		add(ICQHRInFolder.plugin(), "icqh");
		add(TrOutFolder.plugin(), "out");
		assertTrue(IMmerge.merge());

		// The regex accepts the two suggested names in either order.
		assertTrue(fe.transcript.toString(), fe.transcript.toString().matches(
			"(?s).*Enter the nickname for ICQ user 55555 \\(suggestions: (Bob Smith, Bobby|Bobby, Bob Smith)\\).*"));
		String xml = out("out/ICQ/Query/55555.xml");
		// Messages are told apart as incoming or outgoing, and the two-line message keeps its line
		// break inside the encoded text.
		assertTrue(xml, xml.contains("incoming_privateMessage\" time=\"1243033200\""));
		assertTrue(xml, xml.contains("outgoing_privateMessage\" time=\"1243033260\""));
		assertTrue(xml, xml.contains("text=\"reply%0A%20second%20line\""));
		assertTrue(out("out/ICQ/Query/55555.log").contains("hello from icqhr & more"));
	}

	@Test
	public void icqLiteEventsAreRead() throws Exception {
		write(new File(tmp.getRoot(), "icql/55555/a.xml"), ICQL);
		add(ICQLiteInFolder.plugin(), "icql");
		add(TrOutFolder.plugin(), "out");
		assertTrue(IMmerge.merge());

		// The whole log is compared; each line names its sender by UIN, 55555 for the contact and
		// 12345 for the owner.
		assertEquals("\uFEFFSession Start (12345:55555): Sun May 24 21:20:00 2009 +0000\n" +
			"[21:20] 55555: lite hello <3\n[21:21] 12345: lite reply\n" +
			"Session Close (55555): Sun May 24 21:21:00 2009 +0000\n\n\n", out("out/ICQ/Query/55555.log"));
	}

	@Test
	public void msnLogsAreSplitBySessionWithTheSenderGuessed() throws Exception {
		write(msnFile(new File(tmp.getRoot(), "msn"), "alice@hotmail.com"), MSN);
		add(MSNInFolder.plugin(), "msn");
		add(TrOutFolder.plugin(), "out");
		fe.answers.add("1"); // the names in session 2 resemble neither ID: the contact sent it
		assertTrue(IMmerge.merge());

		String xml = out("out/MSN/Query/alice@hotmail.com.xml");
		// The one MSN file yields two sessions. The IDs in the attributes are percent encoded, and
		// the log's start line names the contact by the display name Alice W.
		assertEquals(2, count(xml, "<session type=\"start\""));
		assertTrue(xml, xml.contains("incoming_privateMessage\" time=\"1242890030\" medium=\"MSN\" to=\"me%40hotmail%2Ecom\" from=\"alice%40hotmail%2Ecom\" from_display=\"Alice%20W\""));
		assertTrue(xml, xml.contains("outgoing_privateMessage\" time=\"1242890090\""));
		assertTrue(xml, xml.contains("incoming_privateMessage\" time=\"1242976490\""));
		assertTrue(out("out/MSN/Query/alice@hotmail.com.log").startsWith(
			"\uFEFFSession Start (me@hotmail.com:Alice W): Thu May 21 07:13:50 2009 +0000\n[07:13] Alice W: hi from msn\n"));
	}

	@Test
	public void aDuplicateIsWrittenOnceFromTheOutputsOwnFormat() throws Exception {
		write(new File(tmp.getRoot(), "a/ICQ/Query/55555.log"), TR_LOG);
		write(new File(tmp.getRoot(), "b/ICQ/Query/55555.xml"), TR_XML);
		add(TrInFolder.plugin(), "a");
		add(TrInFolder.plugin(), "b");
		add(TrOutFolder.plugin(), "out");
		assertTrue(IMmerge.merge());

		// Both inputs hold the same session. The log output copies it from the log input and the
		// XML output from the XML input, and the session count shows that it is not written twice.
		String log = out("out/ICQ/Query/55555.log");
		assertTrue(log, log.startsWith("\uFEFF" + TR_LOG));
		assertEquals(2, count(log, "Session Start"));
		assertEquals(TR_XML, out("out/ICQ/Query/55555.xml"));
	}

	@Test
	public void multipassMergeWritesTheSessions() throws Exception {
		write(new File(tmp.getRoot(), "tr/ICQ/Query/55555.log"),
			"Session Start (12345:Bobby): Thu May 21 03:13:44 2009\n[03:13] Bobby: no zone\n" +
			"Session Close (Bobby): Thu May 21 03:20:00 2009\n\n");
		write(new File(tmp.getRoot(), "icql/55555/a.xml"), ICQL);
		add(TrInFolder.plugin(), "tr");
		add(ICQLiteInFolder.plugin(), "icql");
		add(TrOutFolder.plugin(), "out");
		// mergeNaturalMultipass is used here in place of merge, and the output must still hold the
		// log read without a zone and the ICQ Lite messages.
		IMmerge.mergeNaturalMultipass();

		String log = out("out/ICQ/Query/55555.log");
		assertTrue(log, log.contains("[03:13] Bobby: no zone"));
		assertTrue(log, log.contains("lite reply"));
	}
}
