/*
 * User-interaction contract: query methods return an answer, some taking a default, a minimum or a
 * list of choices, while action methods report messages, errors, progress and status.
 */
package net.melvora.immerge;

public interface FrontEnd {
	// query methods, always return useful values
	boolean confirm (String question);
	boolean confirm (String question, boolean def);
	int askInt (String question);
	int askInt (String question, int def);
	int askInt (String question, int def, int min);
	int askChoice (String question, String[] choices);
	int askChoice (String question, String[] choices, int def);
	String askString (String question);
	String askString (String question, String def);
	// action methods, no return value
	void message (String message);
	void error (String message);
	/**
	 * The only action method that returns a value.
	 */
	boolean errorPrompt (String message);
	void warn (String message);
	void debug (String message);
	public void setProgress(int percentComplete);
	public void setStatus(String status);
}
