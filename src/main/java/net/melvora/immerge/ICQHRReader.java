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

public class ICQHRReader extends MsgToSessReader {
	public static final int FORMAT = IMmerge.getLogFormatId("ICQHR");
	
	private static final SimpleDateFormat sdfICQ_NEW = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
	private String sendColour;
	
	private static final String genStart = "<font size=3 color=";
	private static final String genStart2 = ">";
	private static final String genEnd = "</font>";
	// font tag prefix plus 7-character colour and closing '>'
	private static final int START_LEN = genStart.length() + 8;
	private String sendStart;
	
	private Message message;
	
	static {
		// Every date is read as GMT+11, whatever zone the log was written in.
		sdfICQ_NEW.setTimeZone(TimeZone.getTimeZone("GMT+11"));
	}
	
	public ICQHRReader (File f, String userID, String ownerID) {
		super(f, IMmerge.M_ICQ, userID, ownerID);
		priority = 1;
	}
	
	// INTERFACE methods (that are implemented)
	public List<Message> parseMessagesFrom(Session session) { return null; }
	// LOGREADER methods (some of which are implemented)
	// void setupUser(), boolean readMessage(), Message getMessage()
	void setupUser() throws IOException {
		// Reads the header in a fixed order: nickname, then first name, last name and the Sent
		// colour. Each search resumes where the previous one stopped, so the file must keep this
		// order.
		MyReader reader = getMyReader();
		// read in user nick name
		boolean noInfo = false;
		String s = reader.readLine();
		while (s != null) {
			if (s.matches("<td [^>]*>Nickname:</td>")) {
				s = reader.readLine();
				// Takes the text between the first '>' and the last "</td>" of the line after the
				// label.
				String nickName = s.substring(s.indexOf('>')+1, s.lastIndexOf("</td>"));
				// " [ not given ]", with its leading space, means no value.
				if (!nickName.equals(" [ not given ]")) {
					setUserNick(nickName);
					IMmerge.offerDefaultName(med, userID, nickName);
				}
				break;
			}
			// With no info, the user ID becomes the nickname and the name search is skipped.
			if (s.trim().toLowerCase().equals("no info for this user")) {
				IMmerge.frontEnd.message("Info: No nickname in " + filename);
				setUserNick(userID);
				noInfo = true;
				s = reader.readLine();
				break;
			}
			s = reader.readLine();
		}
		if (! noInfo) {
			// try to get user's full name (first, last)
			StringBuilder fullName = new StringBuilder();
			while (s != null) {
				if (s.matches("<td [^>]*>First Name:</td>")) {
					s = reader.readLine();
					String fname = s.substring(s.indexOf('>')+1, s.lastIndexOf("</td>"));
					if (!fname.equals(" [ not given ]")) {
						fullName.append(fname);
					}
					break;
				}
				s = reader.readLine();
			}
			while (s != null) {
				if (s.matches("<td [^>]*>Last Name:</td>")) {
					s = reader.readLine();
					String lname = s.substring(s.indexOf('>')+1, s.lastIndexOf("</td>"));
					if (!lname.equals(" [ not given ]")) {
						// A space goes between the names only when both are present.
						if (fullName.length() > 0) fullName.append(" ");
						fullName.append(lname);
					}
					break;
				}
				s = reader.readLine();
			}
			if (fullName.length() > 0) {
				IMmerge.offerDefaultName(med, userID, fullName.toString());
			}
		}
		// A search ran off the end of the file, so the reader is flagged empty and no sent colour
		// is set.
		if (s == null) {
			// reached end of file
			IMmerge.frontEnd.error("Reached end-of-file while looking for info in " + filename);
			empty = true;
			return;
		}
		// get messages sent colour
		while (s != null) {
			if (s.matches("<tr><td [^>]*>Sent</td><td.*bgcolor=.*")) {
				// The colour is the 7 characters after "bgcolor="; sendStart then equals the exact
				// prefix that a sent message line begins with.
				int colIdx = s.indexOf("bgcolor=") + 8;
				sendColour = s.substring(colIdx, colIdx+7);
				sendStart = genStart + sendColour + genStart2;
				break;
			}
			s = reader.readLine();
		}
		if (s == null) {
			// failed to find sent message colour
			IMmerge.frontEnd.error("Could not read sent colour from " + filename);
			empty = true;
			return;
		}
	}
	public boolean readMessage() throws IOException {
		// Reads one message: a dated line, then the next font-tagged line and its continuations up
		// to genEnd. Returns false if the file ends first.
		MyReader reader = getMyReader();
		boolean hasMsg = false;
		boolean msgOpen = false;
		boolean msgIsSend = false;
		String msgBuffer = "";
		
		// read past empty and/or non-message lines
		String s = reader.readLine();
		Date msgDate = null;
		// Lines are skipped until a date parses; a date that fails to parse is warned about and
		// scanning goes on.
		while (s != null && msgDate == null) {
			if (s.startsWith(genStart)) {

//					Using <font color> tags.
//					{colour}&lt;font size=3 color={colour}&gt;(date):&lt;/font&gt;{message}&lt;/font&gt;
//					Again the font size is always 3, so that is excluded while font color {colour}
//					can be one of many. <date> is employed as a tag with the intent that a date might be
//					present at the beginning of the message. If a date exists, however, it can be assumed
//					that it will contain ":&lt;/font&gt;" as that's how the mesaage is ended.

				int dateStartIdx = s.indexOf('(', START_LEN) + 1;
				// The date is the text between the first '(' after START_LEN and the last ')' on
				// the line.
				int dateEndIdx = s.lastIndexOf(')');
				try {
					msgDate = sdfICQ_NEW.parse(s.substring(dateStartIdx, dateEndIdx));
				} catch (ParseException e) {
					IMmerge.frontEnd.warn(file.getPath() + ":\n"
							+ "Failed to parse date from string: " + s
							+ "\nIf this was a message, it has been skipped.");
					e.printStackTrace();
				}
			}
			s = reader.readLine();
		}
		// look for first line of message
		while (s != null && msgOpen == false) {
			// The body starts at the first font-tagged line after the date line; its colour
			// decides sent or received.
			if (s.startsWith(genStart)) {
				// starting line of a message
				msgOpen = true;
				msgIsSend = s.startsWith(sendStart);
				// Endings are tested on the trimmed line, but the text is cut at the last tag in
				// the untrimmed line.
				if (s.trim().endsWith(genEnd)) {
					// starting line is whole message
					msgBuffer += unHTMLEntity(s.substring(START_LEN, s.lastIndexOf(genEnd)));
					msgOpen = false;
					hasMsg = true;
					break;					
				} else if (s.trim().endsWith("<BR>")) {
					// end NOT reached, but this sentence contains line break
					msgBuffer += unHTMLEntity(s.substring(START_LEN, s.lastIndexOf("<BR>"))) + NL;
				} else {
					// end not reached, no newline tag, keep appending
					msgBuffer += unHTMLEntity(s.substring(START_LEN)) + NL;
				}
			}
			s = reader.readLine();
		}
		// look for subsequent lines in a message
		while (s != null && msgOpen) {
			// Continuation lines carry no font prefix, so they are taken from index 0.
			if (s.trim().endsWith(genEnd)) {
				// final line of message
				msgBuffer += unHTMLEntity(s.substring(0, s.lastIndexOf(genEnd)));
				msgOpen = false;
				hasMsg = true;
				break;
			} else if (s.trim().endsWith("<BR>")) {
				// end NOT reached, but this sentence contains line break
				msgBuffer += unHTMLEntity(s.substring(0, s.lastIndexOf("<BR>"))) + NL;
			} else {
				// end not reached, no newline tag, keep appending
				msgBuffer += unHTMLEntity(s) + NL;
			}
			s = reader.readLine();
		}
		// deal with read problems
		if (msgOpen) {
			// message buffer still open, end of file has been reached
			hasMsg = true;
		}
		// A message is only reached after a date parsed. One left open at end of file is kept as
		// far as it was read.
		if (hasMsg) {
			message = new Message(Message.T_MESSAGE, msgDate, msgBuffer, msgIsSend);
			return true;
		} else {
			return false;
		}
	}
	public Message getMessage() { return message; }
	// utility methods
	static String unHTMLEntity(String s) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
		return s.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
	}

	static void mapSessReaders (Hashtable<String,Vector<SessionReadable>> userSR, File dir, int med, ICQHRInFolder folder) {
		if (! (dir.isDirectory() && med == IMmerge.M_ICQ)) {
			return;
		}
		// we have a folder of logs, make sure it matches format
		File[] files = dir.listFiles();
		for (int k=0; k<files.length; ++k) {
			String filename = files[k].getName();
			if (files[k].isFile() && filename.endsWith(".html")) {
				// we have a log, now check the other user
				String userCase = filename.substring(0,filename.length()-5);
				// Users are keyed in lower case, so files differing only in case share one list,
				// while each reader keeps the original case.
				String user = userCase.toLowerCase();
				try {
					// create a reader object for the log
					ICQHRReader lg = new ICQHRReader(files[k], userCase, folder.ownerUIN + "");
					// get user info
					lg.setupUser();
					if (userSR.containsKey(user)) {
						userSR.get(user).add(lg);
					} else {
						Vector<SessionReadable> logs = new Vector<SessionReadable>();
						logs.add(lg);
						userSR.put(user, logs);
					}
				} catch (IOException e) {
					IMmerge.frontEnd.error("Could not open \"" + filename + "\": " + e.getMessage());
				}
			}
		}
	}
	
	static void mapMsgReaders (Hashtable<String,Vector<MessageReadable>> userMR, File dir, int medium) {
		// do nothing, logs are handled by mapSessReaders
	}
	protected LogReader clone() {
		// The copy gets no sent colour until setupUser runs on it.
		ICQHRReader copy = new ICQHRReader(getFile(), getUserID(), getOwnerID());
		copy.setUserNick(this.getUserNick());
		copy.setOwnerNick(this.getOwnerNick());
		return copy;
	}
}
