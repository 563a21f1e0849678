/*
 * Runs the console front end through Samples.console in a temporary folder, with the given text as
 * its input and the given arguments, then checks the exit status, the printed output and the files
 * written. Most tests first lay out sample logs of every format with allFormats and add DEFAULTS
 * so that later prompts take their defaults.
 */
package net.melvora.immerge;

import static net.melvora.immerge.Samples.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console, run as the README starts it. */
public class ConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Many empty answers: each prompt after the scripted ones takes its default. */
	static final String DEFAULTS = "\n".repeat(30);

	@Test
	public void mergesAllFiveFormatsWritingTheDuplicateOnce() throws Exception {
		File dir = tmp.getRoot();
		allFormats(dir);
		Run run = console(dir, "\n12345\n12345\nme@hotmail.com\n" + DEFAULTS,
			"-itr", "logs1", "-itr", "logs2", "-itr", "missing", "-iicqh", "icqh1", "-iicql", "icql1",
			"-imsn", "msn1", "-out", "res", "-otr");
		assertEquals(run.output, 0, run.status);

		// a bare -otr writes to <out>/tr
		File out = new File(dir, "res/tr");
		String log = read(new File(out, "ICQ/Query/55555.log"));
		// The session with this start line is found in more than one input, yet it must appear
		// exactly once in the merged log, which keeps four sessions in all.
		assertEquals(1, count(log, "Session Start (12345:Bobby): Thu May 21 03:13:44 2009 -0400"));
		assertTrue(log, log.contains("hello from icqhr & more"));
		assertTrue(log, log.contains("lite hello <3"));
		assertTrue(log, log.contains("xml <b> café\n"));
		assertEquals(4, count(log, "Session Start"));
		String xml = read(new File(out, "ICQ/Query/55555.xml"));
		assertEquals(1, count(xml, "time=\"1242890024\""));
		assertEquals(4, count(xml, "<session type=\"start\""));
		assertTrue(read(new File(out, "MSN/Query/alice@hotmail.com.log")).contains("Alice W: hi from msn"));
		assertTrue(new File(out, "MSN/Query/alice@hotmail.com.xml").isFile());
	}

	@Test
	public void numberedFoldersAreNamedAfterTheTokenGiven() throws Exception {
		File dir = tmp.getRoot();
		allFormats(dir);
		// Content from both Trillian folders and the ICQ history folder must appear, so -nlogs 2
		// and -nicqh 1 reach the numbered folders that allFormats lays out. A path given after
		// -otr is the output folder itself, with no tr below it.
		Run run = console(dir, "\n12345\n" + DEFAULTS, "-nlogs", "2", "-nicqh", "1", "-otr", "out");
		assertEquals(run.output, 0, run.status);
		String log = read(new File(dir, "out/ICQ/Query/55555.log"));
		assertTrue(log, log.contains("Thu May 21 03:13:44 2009"));
		assertTrue(log, log.contains("xml <b> café"));
		assertTrue(log, log.contains("hello from icqhr"));
	}

	@Test
	public void defaultCharsetReadsLogsWithoutByteOrderMark() throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "lat/ICQ/Query/55555.log");
		// Writing an empty string first leaves the parent folders in place for Files.write, which
		// then replaces the content with Latin-1 bytes and no byte order mark.
		write(in, "");
		Files.write(in.toPath(), TR_LOG.replace("hello", "café").getBytes(StandardCharsets.ISO_8859_1));
		Run run = console(dir, DEFAULTS, "-defaultcharset", "ISO-8859-1", "-itr", "lat", "-otr", "out");
		assertEquals(run.output, 0, run.status);
		assertTrue(read(new File(dir, "out/ICQ/Query/55555.log")).contains("Bobby: café"));

		// An unsupported charset ends the run with status 1 and this message, and out2 is never
		// created.
		run = console(dir, "", "-defaultcharset", "NO-SUCH-CHARSET", "-itr", "lat", "-otr", "out2");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("Charset 'NO-SUCH-CHARSET' is not supported"));
		assertFalse(new File(dir, "out2").exists());
	}

	@Test
	public void aDefaultZoneThatNoListedZoneSharesReadsLogsWithoutZone() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "logs1/ICQ/Query/55555.log"), TR_LOG.replace(" -0400", ""));
		// Samples.timeZone is static, so the finally block restores Etc/UTC even when the run
		// fails.
		Samples.timeZone = "GMT+05:17";
		try {
			Run run = console(dir, DEFAULTS, "-itr", "logs1", "-otr", "out");
			assertEquals(run.output, 0, run.status);
		} finally {
			Samples.timeZone = "Etc/UTC";
		}
		// 03:13:44 at +05:17 is 21:56:44 UTC the day before
		assertTrue(read(new File(dir, "out/ICQ/Query/55555.xml")).contains("<session type=\"start\" time=\"1242856604\""));
	}

	@Test
	public void helpPrintsTheUsageAndAnUnknownOptionFails() throws Exception {
		// -help exits with 0 and lists the formats; an unknown option exits with 1 and prints the
		// usage.
		Run run = console(tmp.getRoot(), "", "-help");
		assertEquals(0, run.status);
		assertTrue(run.output, run.output.contains("<format> is one of:"));

		run = console(tmp.getRoot(), "", "-x");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("'x' is not a recognized option"));
		assertTrue(run.output, run.output.contains("Usage:"));

		// there is no MSN output
		run = console(tmp.getRoot(), "", "-omsn");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("is not a recognized option"));
	}

	@Test
	public void legacyModeMergesTheNumberedFoldersIntoOutput() throws Exception {
		File dir = tmp.getRoot();
		allFormats(dir);
		// With no arguments, the console takes everything from the scripted answers and writes
		// into the folder named output; the merge keeps three sessions.
		Run run = console(dir, "y\n2\n1\n0\n0\n\n12345\n" + DEFAULTS);
		assertEquals(run.output, 0, run.status);
		String log = read(new File(dir, "output/ICQ/Query/55555.log"));
		assertEquals(3, count(log, "Session Start"));
		assertTrue(log, log.contains("[23:01] 12345: reply\n second line"));
		assertTrue(new File(dir, "output/ICQ/Query/55555.xml").isFile());
	}

	@Test
	public void advancedOptionsAreUsedByTheMerge() throws Exception {
		File dir = tmp.getRoot();
		allFormats(dir);
		// Trillian outputs: no timestamps, keep the format, no Query folder, no time zone
		Run run = console(dir, "y\n5\n1\n\nn\ny\n0\n12345\n" + DEFAULTS, "-iicql", "icql1", "-otr", "out");
		assertEquals(run.output, 0, run.status);
		// The whole file is compared. It has a byte order mark, lines with no time prefix, dates
		// with no zone, and it sits directly below ICQ with no Query folder.
		assertEquals("\uFEFFSession Start (12345:55555): Sun May 24 21:20:00 2009\n" +
			"55555: lite hello <3\n12345: lite reply\n" +
			"Session Close (55555): Sun May 24 21:21:00 2009\n\n\n", read(new File(dir, "out/ICQ/55555.log")));
	}

	@Test
	public void promptsAreAskedOnceAndTheirAnswersUsed() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "icql1/55555/history.xml"), ICQL);
		write(msnFile(new File(dir, "msnA"), "carol@live.com"), MSN);
		write(new File(dir, "msnB/dave123.xml"), MSN);
		String[] args = { "-iicql", "icql1", "-imsn", "msnA", "-imsn", "msnB", "-otr", "out" };

		Run run = console(dir, "\n12345\nme@hotmail.com\nBobby\nMe\ncarol@hotmail.com\ncarol@live.com\nskip\n1\n", args);
		assertEquals(run.output, 0, run.status);
		assertTrue(run.output, run.output.contains("Hash does not match"));
		assertTrue(run.output, run.output.contains("File dave123.xml will not be merged."));
		assertTrue(run.output, run.output.contains("  1. me@hotmail.com ('Zed')\n  2. carol@live.com ('Alice W')\nSelect: [1]"));
		assertTrue(read(new File(dir, "out/MSN/Query/carol@live.com.xml")).contains(
			"type=\"outgoing_privateMessage\" time=\"1242976490\""));
		// The answers are kept in immerge.ini: the nickname under 55555 and the MSN ID under the
		// key carol1574170422.
		String ini = read(new File(dir, "immerge.ini"));
		assertTrue(ini, ini.contains("55555 = Bobby"));
		assertTrue(ini, ini.contains("carol1574170422 = carol@live.com"));

		run = console(dir, "\n12345\nme@hotmail.com\nskip\n2\n", args);
		assertEquals(run.output, 0, run.status);
		assertFalse(run.output, run.output.contains("Enter the nickname"));
		assertFalse(run.output, run.output.contains("for carol"));
		assertTrue(read(new File(dir, "out/ICQ/Query/55555.log")).contains("Bobby: lite hello <3\n[21:21] Me: lite reply"));
		assertTrue(read(new File(dir, "out/MSN/Query/carol@live.com.xml")).contains(
			"type=\"incoming_privateMessage\" time=\"1242976490\""));
	}
}
