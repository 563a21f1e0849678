package net.melvora.immerge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Small logs of each input format, and the files and processes the tests use. ICQ owner 12345
 * talks to 55555; the Trillian .log and the first XML session are the same session.
 */
public class Samples {
	public static final String TR_LOG =
		"Session Start (12345:Bobby): Thu May 21 03:13:44 2009 -0400\n" +
		"[03:13] Bobby: hello\n" +
		"[03:14] Me: hi there\n" +
		" how are you\n" +
		"Session Close (Bobby): Thu May 21 03:20:00 2009 -0400\n\n";

	public static final String TR_XML =
		"<session type=\"start\" time=\"1242890024\" medium=\"ICQ\" to=\"55555\" from=\"12345\"/>\n" +
		"<message type=\"incoming_privateMessage\" time=\"1242890030\" medium=\"ICQ\" to=\"12345\" from=\"55555\" from_display=\"Bobby\" text=\"hello\"/>\n" +
		"<session type=\"stop\" time=\"1242890400\" medium=\"ICQ\" to=\"55555\" from=\"12345\"/>\n" +
		"<session type=\"start\" time=\"1242990024\" medium=\"ICQ\" to=\"55555\" from=\"12345\"/>\n" +
		"<message type=\"outgoing_privateMessage\" time=\"1242990030\" medium=\"ICQ\" to=\"55555\" from=\"12345\" from_display=\"Me\" text=\"xml%20%26lt%3Bb%3E%20caf%C3%A9\"/>\n" +
		"<session type=\"stop\" time=\"1242990400\" medium=\"ICQ\" to=\"55555\" from=\"12345\"/>\n";

	public static final String ICQHR =
		"<html><body>\n<table>\n" +
		"<td class=l>Nickname:</td>\n<td class=v>Bobby</td>\n" +
		"<td class=l>First Name:</td>\n<td class=v>Bob</td>\n" +
		"<td class=l>Last Name:</td>\n<td class=v>Smith</td>\n" +
		"</table>\n<table>\n" +
		"<tr><td class=l>Sent</td><td bgcolor=#0000ff>&nbsp;</td></tr>\n" +
		"<tr><td class=l>Received</td><td bgcolor=#ff0000>&nbsp;</td></tr>\n" +
		"</table>\n" +
		"<font size=3 color=#ff0000>Bobby (23.05.2009 10:00:00):</font>\n" +
		"<font size=3 color=#ff0000>hello from icqhr &amp; more</font>\n" +
		"<font size=3 color=#0000ff>Me (23.05.2009 10:01:00):</font>\n" +
		"<font size=3 color=#0000ff>reply<BR>\nsecond line</font>\n" +
		"</body></html>\n";

	public static final String ICQL =
		"<root>\n<event>\n<incoming>Yes</incoming>\n<time>1243200000</time>\n<text>lite hello &lt;3</text>\n</event>\n" +
		"<event>\n<incoming>No</incoming>\n<time>1243200060</time>\n<text>lite reply</text>\n</event>\n</root>\n";

	/** Session 1: the contact, then the owner by a new name; session 2: names like neither ID. */
	public static final String MSN =
		"<?xml version=\"1.0\"?>\n<Log FirstSessionID=\"1\" LastSessionID=\"2\">\n" +
		msn("2009-05-21T07:13:50.000Z", 1, "Alice W", "me@hotmail.com", "hi from msn") +
		msn("2009-05-21T07:14:50.000Z", 1, "Zed", "Alice W", "reply from me") +
		msn("2009-05-22T07:14:50.000Z", 2, "Qqq", "Yyy", "unknown names") +
		"</Log>\n";

	public static String msn(String dateTime, int session, String from, String to, String text) {
		return "<Message Date=\"\" Time=\"\" DateTime=\"" + dateTime + "\" SessionID=\"" + session +
			"\"><From><User FriendlyName=\"" + from + "\"/></From><To><User FriendlyName=\"" + to +
			"\"/></To><Text Style=\"font-family:Arial;\">" + text + "</Text></Message>\n";
	}

	/** The file an MSN log of this ID is stored in: the ID's local part and its hash. */
	public static File msnFile(File dir, String id) {
		return new File(dir, id.substring(0, id.indexOf('@')) + MSNReader.msnHash(id) + ".xml");
	}

	/** The folders logs1 (.log), logs2 (XML), icqh1, icql1 and msn1 in dir. */
	public static void allFormats(File dir) throws IOException {
		write(new File(dir, "logs1/ICQ/Query/55555.log"), TR_LOG);
		write(new File(dir, "logs2/ICQ/Query/55555.xml"), TR_XML);
		write(new File(dir, "icqh1/55555.html"), ICQHR);
		write(new File(dir, "icql1/55555/history.xml"), ICQL);
		write(msnFile(new File(dir, "msn1"), "alice@hotmail.com"), MSN);
	}

	public static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The default time zone of the programs that java starts. */
	public static String timeZone = "Etc/UTC";

	/** Output of a finished process and its exit status. */
	public static class Run {
		public int status;
		public String output;
	}

	/**
	 * Runs mainClass in a new JVM in dir, as the README starts it, feeding input to it. The class
	 * path holds the classes of the given classes' jars or folders.
	 */
	public static Run java(File dir, String input, Class<?>[] classPath, String mainClass, String... args)
			throws Exception {
		StringBuilder cp = new StringBuilder();
		for (Class<?> c : classPath)
			cp.append(File.pathSeparator).append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Duser.timezone=" + timeZone);
		cmd.add("-cp");
		cmd.add(cp.substring(1));
		cmd.add(mainClass);
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		Run run = new Run();
		run.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		run.status = p.exitValue();
		return run;
	}

	/** Runs the console in dir with these answers and arguments. */
	public static Run console(File dir, String input, String... args) throws Exception {
		return java(dir, input, new Class<?>[] { IMmerge.class, joptsimple.OptionParser.class, org.ini4j.Ini.class },
			"IMmergeConsole", args);
	}
}
