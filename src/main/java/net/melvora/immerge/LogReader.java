/*
 * Abstract base for chat-log readers: it holds one log file with its owner and user IDs, nicknames
 * and medium, and opens the file through a cached reader whose charset is chosen by probing for a
 * UTF-8 byte order mark. Static maps, shared by every reader, remember each ID's previous name,
 * its known display names, names ruled out as either side, and group-chat participants.
 * guessIsSend consults these maps to decide whether a message was sent by the owner, then stores
 * the names it saw so later calls match sooner. The constructor calls equals on the owner ID, so
 * that ID must not be null.
 */
package net.melvora.immerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

public abstract class LogReader {

	public final static String NL = System.getProperty("line.separator");

	protected boolean empty=false;

	protected int med;

	/**
	 * Starts at 0; only getPriority reads it here.
	 */
	protected int priority = 0;

	protected String pathname;

	protected File file;

	// this is the charsetName of the InputReader for the file, or null if not specified
	protected String charsetName;

	// this is the default charsetName to be used when reading files, if no specific charsetName is specified
	protected static String defaultCharsetName = null;

	protected String filename;

	protected String yourID;

	protected String yourNick;

	protected String userID;

	private String userNick;

	private MyReader reader;

	// set when the owner and the user are the same account; no display names are remembered then
	protected boolean toSelf = false;

	/**
	 * Static, so names learned from one file help every later reader; resetStats does not clear
	 * these maps.
	 */
	private static Map<String, Set<String>> useridToDisplayName = new HashMap<String, Set<String>>();

	/**
	 * Last name seen for each ID; guessIsSend compares against it before falling back to the ID
	 * itself.
	 */
	private static Map<String, String> useridPrevName = new HashMap<String, String>();

	/**
	 * Filled when the user answers "Neither"; a name present in both the owner's and the user's
	 * set is skipped before a reader's first message.
	 */
	private static Map<String, Set<String>> useridToNonNames = new HashMap<String, Set<String>>(); 
	/**
	 * Not keyed by ID: any name seen in a group chat, for any reader, lands here.
	 */
	private static Set<String> groupChatNames = new HashSet<String>();

	public static void setDefaultCharset(String cs) {
		defaultCharsetName = cs;
	}

	public static String getDefaultCharset() {
		return defaultCharsetName;
	}

	public void setUserID(String id){
		userID = id;
	}
	
	public void setOwnerID(String id){
		yourID = id;
	}
	
	public void setUserNick(String nick){
		userNick = nick;
	}
	
	public void setOwnerNick(String nick){
		yourNick = nick;
	}
	
	public void setMedium(int medium){
		med = medium;
	}
	
	public String getUserID(){
		return userID;
	}
	
	public String getUserNick(){
		return userNick;
	}
	
	public String getOwnerNick(){
		return yourNick;
	}
	
	public String getOwnerID(){
		return yourID;
	}
	
	public File getFile(){
		return file;
	}
	public int getMedium(){
		return med;
	}

	/**
	 * Adds to the ID's live set, creating it if needed; with set true the name also becomes that
	 * ID's previous name.
	 */
	static void addDisplayName(String userid, String displayName, boolean set) {
		Set<String> displayNames = getDisplayNames(userid);
		displayNames.add(displayName);
		if (set)
			useridPrevName.put(userid, displayName);
	}

	/**
	 * Stores a new empty set on first lookup and returns the stored object, so callers that add to
	 * it update the map directly.
	 */
	static Set<String> getDisplayNames(String userid) {
		Set<String> set;
		if (useridToDisplayName.containsKey(userid))
			set = useridToDisplayName.get(userid);
		else
			useridToDisplayName.put(userid, set = new HashSet<String>());

		return set;
	}


	static void addNonName(String userid, String name, boolean set) {
		Set<String> nonNames = getNonNames(userid);
		nonNames.add(name);
	}

	static Set<String> getNonNames(String userid) {
		Set<String> set;
		if (useridToNonNames.containsKey(userid))
			set = useridToNonNames.get(userid);
		else
			useridToNonNames.put(userid, set = new HashSet<String>());

		return set;
	}

	static String getPrevName(String userid) {
		return useridPrevName.get(userid);
	}

	static void setPrevName(String userid, String prevName) {
		useridPrevName.put(userid, prevName);
	}

	public LogReader(File file, int med, String userID, String ownerID) {
		this(file, med, userID, ownerID, null);
	}

	/**
	 * A null ownerID throws on the equals call; a null userID just leaves toSelf false.
	 */
	public LogReader(File file, int med, String userID, String ownerID, String inputCharsetName) {
		this.filename = file.getName();
		this.pathname = file.getPath();
		this.med = med;
		this.yourID = ownerID;
		this.userID = userID;
		this.file = file;
		this.charsetName = inputCharsetName;
		this.toSelf = this.yourID.equals(this.userID);
	}

	/**
	 * Opens the file once; every later call returns the same reader, even if the default charset
	 * has changed since.
	 */
	protected MyReader getMyReader() throws IOException {

		if (reader != null)
			return reader;

		if (charsetName == null) {
			// try iso

			reader = new MyReader(
					new InputStreamReader(
							new FileInputStream(file), "iso-8859-1"
							));
			// The ISO-8859-1 reader is only a probe. Every branch below closes and replaces it, so
			// characters read here are never lost. The reads short-circuit, so a file not starting
			// with char 239 costs one read.
			reader.mark(16);
			if (reader.read() == 239 && reader.read() == 187 && reader.read() == 191) { // UTF-8 byte order mark as read in ISO-8859-1
				reader.close();
				reader = new MyReader(
						new InputStreamReader(
								new FileInputStream(file), "utf-8"
								));
				reader.mark(16);
				if (reader.read() == 65279)
					IMmerge.frontEnd.debug("reading as UTF-8");
				else {
					IMmerge.frontEnd.warn("UTF-8 BOM was detected, but was not treated as such. Send a bug report to bugs@logtool.example");
					reader.reset();
				}
			} else if (defaultCharsetName != null) {
				reader.close();
				reader = new MyReader(
						new InputStreamReader(
								new FileInputStream(file), defaultCharsetName
								));
				IMmerge.frontEnd.debug("reading as user default: "+defaultCharsetName);
			}
			else {
				reader.close();
				reader = new MyReader(new FileReader(file));
				IMmerge.frontEnd.debug("reading as system default: "+Charset.defaultCharset());
			}

		}
		else {
			InputStreamReader r =
				new InputStreamReader(
						new FileInputStream(file), charsetName
						);
			reader = new MyReader(r);

			// The mark lets one character be read and then undone with reset.
			reader.mark(16);
			// skip a UTF-8 byte order mark (0xfeff), otherwise start over
			if (r.getEncoding() != "UTF8" || reader.read() != 65279)
				reader.reset();
		}


		return reader;
	}

	public int getPriority() {
		return priority;
	}

	protected abstract LogReader clone();

	public String toString() {
		if (getFile() == null)
			return "[" + getClass().getSimpleName() + "] no file";
		return "[" + getClass().getSimpleName() + "] " + getFile().getPath();
	}

	/**
	 * Static tallies of prompted guesses across all readers; numGuess is incremented before the
	 * division that reports the ratio.
	 */
	private static int numRight = 0, numGuess = 0;

	static void resetStats() {
		numRight = 0;
		numGuess = 0;
	}

	/**
	 * Set once this reader has recorded a message; guessIsSend shares it across the calls for this
	 * reader.
	 */
	private boolean[] isMsg = new boolean[1];

	/**
	 * Passes this reader's own flag, so the "Neither" handling depends on whether this file has
	 * recorded a message yet.
	 */
	boolean guessIsSend(String fromName, String toName, boolean isGroupChat, boolean prompt, boolean promptBad) {
		return guessIsSend(fromName, toName, isGroupChat, prompt, promptBad, isMsg);
	}

	// returns whether the message was sent by you (the owner) rather than the user
	boolean guessIsSend(String fromName, String toName, boolean isGroupChat, boolean prompt, boolean promptBad, boolean[] isMsg) {

		// In group chats or without a recipient, toName is never used to identify the user.
		boolean ignoreTo = isGroupChat || toName == null;
		boolean msgIsSend;
		boolean noPrevYour = false, noPrev = false;

		// Returns before recording anything, so isMsg stays unset.
		if (fromName == null)
			return false;

		String compNick;
		String compYourNick;

		String prevNick = getPrevName(userID);
		String prevYourNick = getPrevName(yourID);

		Set<String> yourDisplayNames = getDisplayNames(yourID);
		Set<String> userDisplayNames = getDisplayNames(userID);
		Set<String> yourNonNames = getNonNames(yourID);
		Set<String> userNonNames = getNonNames(userID);

		// A null or empty previous name falls back to the ID and sets noPrev, which disables the
		// previous-name rules below.
		if(prevNick == null || prevNick.length()<=0){
			compNick = userID;
			noPrev = true;
		}else{
			compNick = prevNick;
		}

		if(prevYourNick == null || prevYourNick.length()<=0){
			compYourNick = yourID;
			noPrevYour = true;
		}else{
			compYourNick = prevYourNick;
		}

		// Rules are tried in order and the first match wins: exact IDs, previous names, known
		// display names, group-chat names, non-names, then a similarity guess. Example: with
		// yourID "alice" and userID "bob", from "bob" to "alice" fails the first test and matches
		// the second, so it is not sent.
		if (yourID.equals(fromName) || (!ignoreTo && userID.equals(toName)))
			msgIsSend = true;
		else if (yourID.equals(toName) || userID.equals(fromName))
			msgIsSend = false;

		else if ((!noPrevYour &&compYourNick.equals(fromName)) || (!ignoreTo && !noPrev &&compNick.equals(toName)))
			msgIsSend = true;
		else if ((!noPrevYour &&compYourNick.equals(toName)) || (!noPrev &&compNick.equals(fromName)))
			msgIsSend = false;
		else if (yourDisplayNames.contains(fromName) || (!ignoreTo && userDisplayNames.contains(toName)))
			msgIsSend = true;
		else if (yourDisplayNames.contains(toName) || userDisplayNames.contains(fromName))
			msgIsSend = false;
		else if (isGroupChat && groupChatNames.contains(fromName))
			msgIsSend = false;
		else if (isGroupChat && groupChatNames.contains(toName))
			msgIsSend = false;
		else if (!isMsg[0] && !isGroupChat && yourNonNames.contains(fromName) && userNonNames.contains(fromName))
			return false;
		else { // unknown name: guess by similarity, prompting if asked to

			float fromSimYour = MSNReader.lcsP(fromName, compYourNick);
			float fromSimUser = MSNReader.lcsP(fromName, compNick);
			float toSimYour = (ignoreTo ? 0f : MSNReader.lcsP(toName, compYourNick));
			float toSimUser = (ignoreTo ? 0f : MSNReader.lcsP(toName, compNick));

			// Positive means the names look like the owner sending to the user. Example: 1.5 + 0.8
			// - 0.2 - 0.1 = 2.0, above 1, so guess 0. When ignoreTo holds, both to-terms are zero.
			float sim = fromSimYour + toSimUser - fromSimUser - toSimYour;

			IMmerge.frontEnd.debug("a) Comparing '" + fromName + "' to '" + compYourNick + "' " + fromSimYour + " similar");
			IMmerge.frontEnd.debug("b) Comparing '" + fromName + "' to '" + compNick + "' " + fromSimUser + " similar");
			if (!ignoreTo)
				IMmerge.frontEnd.debug("c) Comparing '" + toName + "' to '" + compYourNick + "' " + toSimYour + " similar");
			if (!ignoreTo)
				IMmerge.frontEnd.debug("d) Comparing '" + toName + "' to '" + compNick + "' " + toSimUser + " similar");

			String infoStr = "IMmerge found an unknown name (" + Math.abs(sim) + " certainty):\n\n"
			+ "\"" + fromName + "\" is:";

			// Indexes 0 and 1 are always owner and user; the chat-room option, then "Neither",
			// take the next free indexes, and -99 marks an option not offered.
			int optNum=2;
			int optionIfGroupChat = -99;
			int optionNoMsg = -99;
			if (isGroupChat)
				optionIfGroupChat = optNum++;
			if (!isMsg[0])
				optionNoMsg = optNum++;

			String[] options = new String[optNum];
			options[0] = yourID+(prevYourNick!=null?(" ('" + prevYourNick + "')"):"");
			options[1] = userID+(prevNick!=null?(" ('" + prevNick + "')"):"");

			if (optionIfGroupChat > 0)
				options[optionIfGroupChat] = "Someone else (chat room)";

			if (optionNoMsg > 0)
				options[optionNoMsg] = "Neither";

			int guess = 0;

			/* options:
			 * 0. you
			 * 1. other
			 * then, when offered: someone else (chat room), neither
			 */

			if (sim > 1)
				guess = 0;
			else if (sim < -1)
				guess = 1;
			else if (noPrevYour)
				guess = 0;
			else if (noPrev)
				guess = 1;
			else guess = (optionIfGroupChat > 0 ? optionIfGroupChat : (optionNoMsg > 0 ? optionNoMsg : guess));

			// Chat-room and "Neither" guesses count as not sent.
			msgIsSend = guess == 0;

			// promptBad asks only for weak scores; scores from 1 to 1.01 are still asked about
			// even though they already set the guess.
			if (prompt || (promptBad && Math.abs(sim) < 1.01)) {
				int sel = IMmerge.frontEnd.askChoice(infoStr, options, guess);

				if (sel == 0) {
					msgIsSend = true;
				} else if (sel == 1 || sel == optionIfGroupChat) {
					msgIsSend = false;
				} else if (sel == -1) {
					boolean cancel = IMmerge.frontEnd.confirm("Cancel the merge?");
					if (cancel)
						throw new CancellationException("User cancelled.");
				} else if (sel == optionNoMsg){
					// The shared sets are live, so this marks the name in the static non-name map
					// for both IDs.
					yourNonNames.add(fromName);
					userNonNames.add(fromName);
				} else
					IMmerge.frontEnd.error("Invalid selection: " + sel);

				if (guess == sel) {
					numRight++;
				}
				numGuess++;

				IMmerge.frontEnd.message(" Guess was " + (guess == sel ? "right. " : "wrong. ")
						+ numRight + "/" + numGuess + "(" + (100 * numRight / numGuess) + "%)");

				// "Neither" stores no names and leaves isMsg unset, so the option stays available
				// for this reader.
				if (sel == optionNoMsg)
					return false;
			} else
				IMmerge.frontEnd.message(infoStr + "\n  [auto] " + (msgIsSend ? options[0] : options[1]) + " - " + Math.abs(sim) + " certainty");
		}



		/* remember the names for later guesses */

		if (msgIsSend) { // I sent it, so remember I sent names similar to this
			// The sender becomes the owner's previous name and the recipient the user's, unless
			// the recipient is ignored.
			setPrevName(yourID, fromName);
			if (!ignoreTo)
				setPrevName(userID, toName);

			// Previous names are still updated for a conversation with oneself, but display names
			// are not, so one name cannot end up on both sides.
			if (!toSelf) {
				if (fromName != null)
					yourDisplayNames.add(fromName);
				// In a group chat the recipient is recorded as a chat name, not as the user's.
				if (toName != null)
					if (isGroupChat)
						groupChatNames.add(toName);
					else
						userDisplayNames.add(toName);
			}
		} else { // i didn't send this; remember you sent names similar to this
			// In a group chat the sender may be any participant, so it does not replace the user's
			// previous name.
			if (!ignoreTo)
				setPrevName(yourID, toName);
			if (!isGroupChat)
				setPrevName(userID, fromName);
			if (!toSelf) {
				if (!ignoreTo)
					yourDisplayNames.add(toName);
				if (fromName != null)
					if (isGroupChat)
						groupChatNames.add(fromName);
					else
						userDisplayNames.add(fromName);
			}
		}

		// After the first recorded message, the non-name shortcut and the "Neither" option stop
		// applying to this reader.
		isMsg[0] = true;

		return msgIsSend;
	}
}
