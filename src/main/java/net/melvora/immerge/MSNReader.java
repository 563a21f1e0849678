/*
 * Parses MSN/Windows Live XML chat logs into Message objects and groups them into Session objects
 * by SessionID. readMessage pulls markup one tag at a time through MyReader.readToNext, builds a
 * message when the matching closing tag arrives, and keeps it for getMessage. readSession calls
 * readMessage repeatedly and holds the first message of the next session in msg2 for its following
 * call. Nicks set as reliable are kept so file-transfer results can be given a sender, and the
 * direction of the last file invitation carries over to a failed transfer. Static helpers prompt
 * for options, hash IDs found in log file names, and build one reader per log file in
 * mapSessReaders.
 */
package net.melvora.immerge;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class MSNReader extends LogReader implements SessionReadable, MessageReadable {
	public static final int FORMAT = IMmerge.getLogFormatId("MSN/WindowsLive");

	/**
	 * Parses the DateTime attribute; the static block sets GMT so the trailing literal Z is read
	 * as UTC rather than in the local zone.
	 */
	public static SimpleDateFormat sdfMSN
		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	/**
	 * Last message built by readMessage; getMessage returns it until the next successful read
	 * replaces it.
	 */
	private Message msg;
	private Session sess;
	/**
	 * Lookahead: the first message of the next session, read while closing the current one and
	 * used at the start of the next readSession call.
	 */
	private Message msg2 = null;
	/**
	 * SessionID of the message most recently read; readMessage writes it and readSession compares
	 * it to find where a session ends.
	 */
	private int msgSessNum = 0;

	/**
	 * Date given to a message whose DateTime fails to parse; starts at the epoch and follows each
	 * date that parses.
	 */
	private Date prevDate = new Date(0);
	/**
	 * Last nicks set as reliable, which makeMessage uses as the sender of file-transfer results.
	 */
	private String prevNick, prevYourNick;

	/**
	 * Direction of the most recent file invitation, copied to a later failed transfer, whose own
	 * direction is not derived from its text.
	 */
	private boolean prevFileInitIsSend;

	MSNInFolder folder;

	/**
	 * Keeps offerDefaultName to at most one call per reader.
	 */
	private boolean nameOffered = false;

	static {
		sdfMSN.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/* Constructor *******************************************************************************/
	public MSNReader(File file, String userID, String ownerID) {
		// The MSN medium is the slot that options() fills and that mapSessReaders() requires.
		super(file, IMmerge.M_MSN, userID, ownerID, "utf8");

		priority = 2;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	/* Methods ***********************************************************************************/
	public boolean convertSupported() { return true; }

	@Override
	public List<Message> parseMessagesFrom(Session s) { return null; }

	@Override
	public void setUserNick(String nick) {
		setUserNick(nick, true);
	}
	/**
	 * Every nick reaches the base class, but only a reliable one becomes prevNick and may trigger
	 * the one-time default-name offer, which is skipped while the nick equals the user ID.
	 */
	public void setUserNick(String nick, boolean reliable) {
		super.setUserNick(nick);
		if (reliable) {
			prevNick = nick;
			if (!nameOffered && !userID.equals(nick)) {
				IMmerge.offerDefaultName(med, userID, nick);
				nameOffered = true;
			}
		}
	}
	@Override
	public void setOwnerNick(String nick) {
		setYourNick(nick, true);
	}
	/**
	 * setOwnerNick passes reliable as true, so the owner's nick is kept in prevYourNick for
	 * transfer results.
	 */
	public void setYourNick(String nick, boolean reliable) {
		super.setOwnerNick(nick);
		if (reliable) {
			prevYourNick = nick;
		}
	}

	/**
	 * When no message can be read at all, marks the reader empty, closes it, clears the session
	 * and returns false; otherwise the session takes the group-chat flag of its first message.
	 */
	@Override
	public boolean readSession() throws IOException {
		MyReader reader = getMyReader();

		Message msg;
		if (msg2 == null) {
			boolean read = readMessage();
			if (!read) {
				empty = true;
				sess = null;
				reader.close();
				return false;
			}
			msg = getMessage();
		} else {
			msg = msg2;
			msg2 = null;
		}

		// Captured before the loop because each readMessage call overwrites msgSessNum. Example:
		// SessionIDs 1, 1, 2 give a session of two messages, and the third waits in msg2.
		int currSess = msgSessNum;
		boolean isGroupChat = msg.isGroupChat();

		List<Message> mList = new Vector<Message>();
		mList.add(msg);

		boolean hasMsg = readMessage();
		while (hasMsg) {
			msg = getMessage();
			// a new SessionID starts the next session
			if (currSess != msgSessNum) {
				msg2 = msg;
				break;
			}
			mList.add(msg);
			hasMsg = readMessage();
		}

		sess = new Session(mList, yourID);

		sess.setGroupChat(isGroupChat);

		return true;
	}

	/**
	 * Everything read, including markup before the opening tag, is appended untrimmed to original,
	 * so original keeps the element's exact text. Inside an element, From, To, User, File and Text
	 * are decoded, other tags only join original, and the matching closing tag ends the loop.
	 * Returns false, after closing the reader, when input ends without a complete element.
	 */
	@Override public boolean readMessage() throws IOException {
		MyReader reader = getMyReader();

		boolean msgOpen = false;
		int type = -1;
		String openTag = null;

		boolean isSend = false;
		boolean isGroupChat = false;
		Date date = null;
		String fromName = null, toName = null, userName = null;
		String fileName = null;
		String msgTxt = "";
		String original = "";
		String msnStyle = "";

		String s = reader.readToNext(">");
		while (s != null) {
			original += s;
			s = s.trim();
			if (!msgOpen) {
				// "<Invitation" has no trailing space, so it also matches InvitationResponse,
				// whose full name then becomes openTag.
				if (s.startsWith("<Message ") || s.startsWith("<Invitation")
						|| s.startsWith("<Join ") || s.startsWith("<Leave "))
				{
					msgOpen = true;
					// openTag runs from after the '<' to the first space, so "<Join SessionID=..."
					// gives Join, later matched against "</Join>".
					openTag = s.substring(1, s.indexOf(" ", 1));

					// The added 10 here and 11 below are the lengths of the attribute prefixes, so
					// offs lands on the first character of the quoted value.
					int offs = s.indexOf("DateTime=\"")+10;
					int offsEnd = s.indexOf("\"", offs);
					try {
						date = sdfMSN.parse(s.substring(offs, offsEnd));
						prevDate = date;
					} catch (ParseException e) {
						IMmerge.frontEnd.warn(file.getPath() + ":\nFailed to parse date from message: "
								+ s + "\nThe message will be written as original, or with the previous "
								+ "message's date if being converted.");
						date = prevDate;
					}

					offs = s.indexOf("SessionID=\"")+11;
					offsEnd = s.indexOf("\"", offs);
					// A SessionID that is not an integer throws NumberFormatException out of
					// readMessage.
					msgSessNum = Integer.parseInt(s.substring(offs, offsEnd));
				}
			} else {
				if (s.startsWith("<From")) {
					s = reader.readToNext("</From>");
					original += s;
					// Only the first FriendlyName inside From is kept.
					int offs = s.indexOf("FriendlyName=\"")+14;
					int offsEnd = s.indexOf("\"", offs);
					fromName = unHTMLEntity2(s.substring(offs, offsEnd));
				} else if (s.startsWith("<To")) {
					s = reader.readToNext("</To>");
					original += s;
					int offs = s.indexOf("FriendlyName=\"")+14;
					int offsEnd = s.indexOf("\"", offs);
					toName = unHTMLEntity2(s.substring(offs, offsEnd));
					// A second FriendlyName after the first recipient means several recipients,
					// which marks the message as a group chat.
					if (s.indexOf("FriendlyName=\"", offsEnd) != -1)
						isGroupChat = true;
					else
						isGroupChat = false;
				} else if (s.startsWith("<User")) {
					// User is read from the tag itself with no closing tag sought; makeMessage
					// uses this name as the sender of join and leave events.
					int offs = s.indexOf("FriendlyName=\"")+14;
					int offsEnd = s.indexOf("\"", offs);
					userName = unHTMLEntity2(s.substring(offs, offsEnd));
				} else if (s.startsWith("<File")) {
					s = reader.readToNext("</File>");
					original += s;
					int offs = 0;

					int offsEnd = s.indexOf("</File>", offs);
					// readToNext returned everything up to and including "</File>", so the name is
					// all the text before that delimiter.
					fileName = unHTMLEntity2(s.substring(offs, offsEnd));
				} else if (s.startsWith("<Text")) {
					int offs, offsEnd;
					// Style is optional; without it msnStyle stays empty and a transfer response
					// is classed as a success below.
					offs = s.indexOf("Style=\"");
					if (offs != -1) {
						offs += "Style=\"".length();
						offsEnd = s.indexOf("\"", offs);
						msnStyle = unHTMLEntity2(s.substring(offs, offsEnd));
					}

					// The closing tag is left out. unHTMLEntityMSN keeps &quot; encoded in message
					// text.
					s = reader.readToNext("</Text>", false);
					original += s;
					msgTxt = unHTMLEntityMSN(s);
				} else if (s.equals("</"+openTag+">")) {
					if (openTag.equals("Message")) {
						type = Message.T_MESSAGE;
					} else if (openTag.equals("Join")) {
						type = Message.T_CHAT_JOIN;
					} else if (openTag.equals("Leave")) {
						type = Message.T_CHAT_LEAVE;
					} else if (openTag.equals("Invitation")) {
						if (fileName != null)
							type = Message.T_FILE_INIT;
						else
							type = Message.T_INFO;
					} else if (openTag.equals("InvitationResponse")) {
						if (fileName != null) {
							if (msnStyle.indexOf("color:#800000;") != -1)
								type = Message.T_FILE_FAIL;
							else
								type = Message.T_FILE_SUCCESS;
						} else
							type = Message.T_INFO;
					} else //any other type is not converted
						type = Message.T_NO_CONVERT;

					// Join and leave keep isSend false, and makeMessage derives the direction of
					// transfer results, so only the remaining types are guessed from the names.
					if (type != Message.T_CHAT_JOIN && type != Message.T_CHAT_LEAVE
							&& type != Message.T_FILE_FAIL && type != Message.T_FILE_SUCCESS) {
						isSend = guessIsSend(fromName, toName, isGroupChat, promptOnNewName, promptOnVagueName);
					}

					msgOpen = false;
					break;
				}
			}
			s = reader.readToNext(">");
		}

		// Only a warning: the loop ended because input ran out, type is still -1, and the method
		// returns false below.
		if (msgOpen) {
			IMmerge.frontEnd.warn("<"+openTag+"> not terminated.");
		}

		if (type > -1) {
			msg = makeMessage(type, date, original, msgTxt, isSend, isGroupChat, fromName, toName, userName, fileName);
			return true;
		} else {
			empty = true;
			reader.close();
			return false;
		}
	}

	/**
	 * Settles direction and sender for transfer types, then builds the Message with its original
	 * markup tagged with FORMAT. Example: a success text starting "Transfer of" counts as sent, so
	 * its sender becomes prevYourNick.
	 */
	private Message makeMessage(int type, Date date, String original, String msgTxt,
			boolean isSend, boolean isGroupChat, String fromName, String toName, String userName,
			String fileName)
	{
		if (type == Message.T_FILE_SUCCESS) {
			// If neither phrase opens the text, a text that does not contain the file name counts
			// as sent.
			if (msgTxt.startsWith("You have successfully received"))
				isSend = false;
			else if (msgTxt.startsWith("Transfer of"))
				isSend = true;
			else //should be one or the other
				isSend = msgTxt.indexOf(fileName) == -1;
		} else if (type == Message.T_FILE_FAIL)
			isSend = prevFileInitIsSend;
		else if (type == Message.T_FILE_INIT)
			prevFileInitIsSend = isSend;

		// The sender shown for a transfer result is the last reliable nick of the owner, or of the
		// user for a received transfer.
		if (type == Message.T_FILE_FAIL || type == Message.T_FILE_SUCCESS)
			fromName = isSend == false ? prevNick : prevYourNick;
		else if (userName != null) {
			// userName is only set from a User tag, which this code expects only inside Join and
			// Leave elements.
			assert (type == Message.T_CHAT_JOIN || type == Message.T_CHAT_LEAVE);
			fromName = userName;
		}

		Message msg = new Message(type, date, msgTxt, isSend);
		msg.setFromName(fromName);
		msg.setToName(toName);
		msg.setFileName(fileName);
		msg.setOriginal(original, FORMAT);
		msg.setGroupChat(isGroupChat);
		return msg;
	}

	@Override
	public Message getMessage() {
		return msg;
	}

	@Override
	public Session getSession() {
		return sess;
	}

	/* Utility methods ***************************************************************************/
	public static String unHTMLEntity2(String s) {
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
	}
	public static String unHTMLEntityMSN(String s) {
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&");
	}

	/* Hash of an MSN ID, as appended to the log file names. */
	public static long msnHash(String s) {
		// Multiplies by 101 and adds each char in int arithmetic, letting overflow wrap; the mask
		// reads the 32 bits as unsigned, so results run from 0 to 4294967295 and have at most 10
		// digits. Example: "ab" gives 101*97+98 = 9895.
		int hsh = 0;
		for(int i=0; i < s.length(); i++){
			char c = s.charAt(i);
			hsh = 101 * hsh + c;
		}
		return hsh & 0xFFFFFFFFl;
	}

	/* Case-insensitive longest common subsequence score. */
	public static float lcsP(String lhs, String rhs) {
		// A character match adds 1 to the diagonal cell, and a mismatch sets the cell to -(x+y)/2;
		// the result is the highest cell reached and never below 0. Example: "ab" against "AB"
		// reaches 2, while "ab" against "xb" gets -1 at the mismatch and 0 after the match, so 0.
		int m = lhs.length();
		int n = rhs.length();

		float[][] score = new float[m + 1][n + 1]; // matrix for comparing the two strings.
		float max = 0;
		float d = 1; // cost of matching
		float r = -.5f; // cost of inserting or deleting
		lhs = lhs.toLowerCase();
		rhs = rhs.toLowerCase();
		for (int x = 0; x <= m; x++) {
			score[x][0] = x * r;
		}

		for (int y = 0; y <= n; y++) {
			score[0][y] = y * r;
		}

		for (int x = 1; x <= m; x++) {   //used to iterate through first string
			for (int y = 1; y <= n; y++) {   //used to iterate through second string
				// scoring for matching
				if (lhs.charAt(x-1) == rhs.charAt(y-1)) {
					score[x][y] = score[x-1][y-1] + d;
					if(score[x][y]>max) {
						max = score[x][y];
					}
				} else {
				// scoring for insertion and deletion
					score[x][y] = (x+y)*r;
				}
			}
		}

		return max;
	}

	/* IMmerge-specific stuff ********************************************************************/
	public static void options(boolean backEnd) {
		// The login is lowercased, like the IDs typed in mapSessReaders; a blank display name
		// falls back to the login.
		String msnID = IMmerge.frontEnd.askString("Your MSN login (e.g. abc@hotmail.com): ").toLowerCase();

		String msnName = IMmerge.frontEnd.askString("Your MSN display name (most common or earliest): ");
		if (msnName.trim().length()==0)
			msnName = msnID;

		IMmerge.ownerIDs[IMmerge.M_MSN] = msnID;
		IMmerge.ownerNames[IMmerge.M_MSN] = msnName;

		String menu = "\nHow should unknown MSN display names be resolved?\n"
				+ "  1. Automatically (no prompts, can be inaccurate)\n"
				+ "  2. Prompt on vague names (<1.0 certainty) *recommended\n"
				+ "  3. Prompt on any name that is new/uncertain\n";
		int msnPrompt = IMmerge.frontEnd.askInt(menu, 1, 3);
		// Choice 1 leaves both flags false; the flags are static, so they apply to every reader's
		// guessIsSend calls.
		promptOnNewName = msnPrompt==3;
		promptOnVagueName = msnPrompt==2;
	}
	static boolean promptOnNewName, promptOnVagueName;

	public static void mapSessReaders(Hashtable<String, Vector<SessionReadable>> sessionReaders,
			File subDir, int intMed, MSNInFolder fol) {
		// Builds one reader per .xml file in subDir and files it under the buddy's ID, appending
		// when that ID already has readers; does nothing unless the medium is MSN and subDir is a
		// directory.
		if (intMed != IMmerge.M_MSN || !subDir.isDirectory())
			return;

		File[] files = subDir.listFiles();
		for (int k=0; k < files.length; k++) {
			String fileName = files[k].getName();
			if (!files[k].isFile() || !fileName.endsWith(".xml"))
				continue;

			String buddyName = fileName.substring(0, fileName.length()-4);
			// A stored mapping for the file name is used first; otherwise the name is split into
			// an ID prefix and a digit suffix 8 to 10 characters long.
			String userID = IMmerge.settingsINI.getStringProperty(IMmerge.INI_SECTION_MSNUSERS, buddyName);
			// file names end in msnHash() of the ID; try common domains to recover the ID
			try {
				int hashlen = 8;
				while (hashlen <= 10 && userID == null) {
					int offs = buddyName.length() - hashlen;
					if (offs < 0)
						break;
					// A suffix with non-digits throws NumberFormatException, caught below, which
					// leads to prompting instead.
					long buddyHash = Long.parseLong(buddyName.substring(offs));
					String idPrefix = buddyName.substring(0, offs);
					// Each alternative assigns userID before hashing, so a match leaves the
					// matching candidate in userID; the reset below clears the last candidate when
					// none match.
					if (msnHash(userID = idPrefix + "@hotmail.com") == buddyHash
							|| msnHash(userID = idPrefix + "@msn.com") == buddyHash
							|| msnHash(userID = idPrefix + "@gmail.com") == buddyHash) {
						break;
					}
					userID = null;
					hashlen += 1;
				}
			} catch (Exception e) {
				userID = null;
			}

			boolean skip = false;
			String errMsg = "";
			// Prompts until the entered ID contains '@' and its local part followed by msnHash of
			// the ID equals the file name, or until the user types skip; input is lowercased, so
			// "SKIP" also skips.
			while (userID == null) {
				userID = IMmerge.frontEnd.askString(
						errMsg + "\nEnter the MSN ID (full email address) for "
						+ buddyName + " or type 'skip': ").toLowerCase();
				if (userID.equals("skip")) {
					skip = true;
					break;
				}
				if (userID.indexOf('@')==-1) {
					userID = null;
					errMsg = "Not a valid email address.";
					continue;
				}
				String test = userID.substring(0,
						userID.indexOf('@'))
						+ msnHash(userID);
				if (!test.equals(buddyName)) {
					userID = null;
					errMsg = "Hash does not match ("+test+")";
				}
			}
			if (skip) {
				IMmerge.frontEnd.message("File " + fileName + " will not be merged.");
			} else {
				// Stores the confirmed ID under the file name, so the lookup above finds it
				// without hashing or prompting.
				IMmerge.settingsINI.setStringProperty(IMmerge.INI_SECTION_MSNUSERS, buddyName, userID, null);

				MSNReader lg = new MSNReader(files[k], userID, fol.ownerID);
				// The ID serves as the first user nick, which matches userID and so makes no
				// default-name offer; the owner nick comes from the folder.
				lg.setUserNick(userID);
				lg.setOwnerNick(fol.ownerNick);
				lg.folder = fol;
				if (sessionReaders.containsKey(userID))
					sessionReaders.get(userID).add(lg);
				else {
					Vector<SessionReadable> logs = new Vector<SessionReadable>();
					logs.add(lg);
					sessionReaders.put(userID, logs);
				}
			}

		}
	}

	@Override
	protected LogReader clone() {
		// The copy starts with fresh parse state, and folder is not carried over.
		return new MSNReader(getFile(), getUserID(), getOwnerID());
	}
}
