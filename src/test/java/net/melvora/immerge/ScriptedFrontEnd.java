/*
 * install queues the given answers and registers the new instance through IMmerge.setFrontEnd, so
 * later calls in the same test reach it. Every prompt goes through ask, which logs the question
 * and takes the next answer.
 */
package net.melvora.immerge;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * FrontEnd for tests: answers prompts from a queue (an empty queue takes the default) and keeps
 * everything shown in one transcript.
 */
public class ScriptedFrontEnd implements FrontEnd {
	public final Deque<String> answers = new ArrayDeque<String>();
	public final StringBuilder transcript = new StringBuilder();

	public static ScriptedFrontEnd install(String... answers) {
		ScriptedFrontEnd fe = new ScriptedFrontEnd();
		for (String a : answers)
			fe.answers.add(a);
		IMmerge.setFrontEnd(fe);
		return fe;
	}

	private String ask(String question) {
		transcript.append(question).append('\n');
		// poll returns null on an empty queue; with no default, confirm then gives false,
		// askString gives "", and askInt throws from Integer.parseInt.
		return answers.poll();
	}

	public boolean confirm(String q) { return "y".equals(ask(q)); }
	public boolean confirm(String q, boolean def) { String a = ask(q); return a == null ? def : a.equals("y"); }
	public int askInt(String q) { return Integer.parseInt(ask(q)); }
	public int askInt(String q, int def) { String a = ask(q); return a == null ? def : Integer.parseInt(a); }
	/**
	 * min is ignored, so an answer below it is returned unchanged.
	 */
	public int askInt(String q, int def, int min) { return askInt(q, def); }
	public int askChoice(String q, String[] choices) { return askChoice(q, choices, 0); }
	/**
	 * An answer is parsed as the index itself and never matched against the choices.
	 */
	public int askChoice(String q, String[] choices, int def) { String a = ask(q); return a == null ? def : Integer.parseInt(a); }
	public String askString(String q) { String a = ask(q); return a == null ? "" : a; }
	public String askString(String q, String def) { String a = ask(q); return a == null ? def : a; }
	public void message(String m) { transcript.append(m).append('\n'); }
	public void error(String m) { transcript.append("Error: ").append(m).append('\n'); }
	/**
	 * Records the error, then always declines.
	 */
	public boolean errorPrompt(String m) { error(m); return false; }
	public void warn(String m) { transcript.append("Warning: ").append(m).append('\n'); }
	/**
	 * Debug text and progress are not recorded.
	 */
	public void debug(String m) { }
	public void setProgress(int percent) { }
	/**
	 * A status goes into the transcript as a plain message.
	 */
	public void setStatus(String status) { message(status); }
}
