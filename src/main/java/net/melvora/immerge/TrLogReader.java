package net.melvora.immerge;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

public class TrLogReader extends LogReader implements SessionReadable {

	public static final String	sessStart = "Session Start (";
	/**
	 * "Session Start (" with its first three letters missing.
	 */
	public static final String	sessStart2 = "sion Start (";
	public static final String	sessClose = "Session Close (";

	/**
	 * Parses session times such as "Thu May 21 03:13:44 2009 -0400".
	 */
	public static SimpleDateFormat sessDateFormatTZ = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US);


	public static final int FORMAT = IMmerge.getLogFormatId("TrLog");


	private boolean	startOfFile = true; // true until the first line of the file has been handled
	private Session session;

    TrInFolder folder;
	private boolean nameOffered = false;
    
	
    static boolean promptOnNewName = false;
    static boolean promptOnVagueName = true;


	// {{Folder mapping constants
    // Note that interesting subfolders under a medium folder are "Query" and "Channel"
    static final String[] mediumFolders = new String[IMmerge.NUM_MEDIUM];
    static { // index by medium
    	mediumFolders[IMmerge.M_AIM] = "AIM";
    	mediumFolders[IMmerge.M_ICQ] = "ICQ";
    	mediumFolders[IMmerge.M_IRC] = "IRC";
    	mediumFolders[IMmerge.M_MSN] = "MSN";
    	mediumFolders[IMmerge.M_YAHOO] = "YAHOO";
    	mediumFolders[IMmerge.M_ASTRA] = "ASTRA";
    	mediumFolders[IMmerge.M_FACEBOOK] = "FACEBOOK";
    	mediumFolders[IMmerge.M_GOOGLE] = "GOOGLE";
		mediumFolders[IMmerge.M_JABBER] = "JABBER";
		mediumFolders[IMmerge.M_MYSPACE] = "MYSPACE";
		mediumFolders[IMmerge.M_XFIRE] = "XFIRE";
		mediumFolders[IMmerge.M_SAMETIME] = "SAMETIME";
	}
	// }}Folder mapping constants


    public TrLogReader(File f, int medium, String userID) {
        super(f, medium, userID, "*");
        priority = 2;
    }

	public List<Message> parseMessagesFrom(Session session) {
	   
	    String original = session.getOriginal();
        
        // In multi chat sessions, the owner might not be userID
        //  Using receiverUserID (aka yourID), Trillian will act as a receiver...
        //  Temporary fix: yourID is set (using session.ownerID) for the duration of this method.
        // ASSUME! the owner/reviever is typically in many, many chats, so if the LogReaderSet
        //   is sorted by priority, then TrLogReaders will be the last parsed because of the
        //   huge amounts of chaos involved in reading their format.
        //     TODO parse chaos logs FIRST, and remap them to an ID.
        boolean hackOwnerID = false;
        // A wildcard yourID is replaced with the session owner only for this call. It and toSelf
        // are set back before returning, so the two steps must stay paired.
        if (yourID.equals("*") && session.getOwnerID() != null && session.getOwnerID().length() > 0) {
            yourID = session.getOwnerID();
            toSelf = yourID.equals(userID);
            hackOwnerID = true;
        }

        BufferedReader br = new BufferedReader(new StringReader(original));
        String s;
        String lastMsgStr = null;
        List<Message> messages = new ArrayList<Message>();
        Stack<String> msgStack = new Stack<String>();

        try {
            // Start and close lines count only if "):" begins at least 24 characters before the
            // line end, leaving room for the timestamp. On shorter lines the start index is
            // negative and they never match. Matching lines fall into the empty statement and are
            // dropped.
            while ((s = br.readLine()) != null) {
                // Skip session start/close lines
                if ((s.startsWith(sessStart) || s.startsWith(sessStart2) || s.startsWith(sessClose))
                        && s.lastIndexOf("):", s.length()-24) > -1);

                // Message lines
                else {
                    boolean parseable = canParse(s);
                    // A line that does not look like a message continues the previous one. It is
                    // joined by "\n" with one leading space removed. Before the first message such
                    // lines are only warned about, and blank ones are dropped.
                    if (lastMsgStr != null && !parseable) { // Multi-line message
                        int bgnIdx;
                        if (s.startsWith(" "))
                            bgnIdx = 1; // one space for message wrapped onto new line
                        else
                            bgnIdx = 0;
                        lastMsgStr += "\n" + s.substring(bgnIdx);
                    }
                    else if (! parseable) {
                        if (s.length() > 0)
                            IMmerge.frontEnd.warn("TrLogReader can not convert this line into a message: \n" + s);
                    }
                    else { // use lastMsg variable.. last normal message
                        if (lastMsgStr != null)
                            msgStack.push(lastMsgStr);
                        lastMsgStr = s;
                    }
                }
            }

        } catch (IOException e) {}

        if (lastMsgStr != null && lastMsgStr.length() > 0) {
            // Blank lines inside a message become "\n" each, so the two line breaks that end a
            // session leave "\n\n" on the last message. Only that one pair is cut: "hi\n\n"
            // becomes "hi".
            if (lastMsgStr.endsWith("\n\n"))
                lastMsgStr = lastMsgStr.substring(0, lastMsgStr.length()-2);
            msgStack.push(lastMsgStr);
        }

        Date lastDate = session.getDate();
        TimeZone zone = session.getTimeZone();
        if (zone == null) zone = folder.timeZone;
        // msgStack is only pushed and iterated. A for-each walks a Stack from bottom to top, so
        // messages come out in file order.
        Message msg;

        // Go through stack in order and make messages and add to list
        for (String s1: msgStack) {

            // lastDate moves only on a parsed message, so each time is resolved against the latest
            // message before it.
            msg = parseMessage(s1, lastDate, zone, session.isGroupChat());
            if (msg != null) {
                messages.add(msg);
                lastDate = msg.getDate();
            }
        }

        if (hackOwnerID) {
            yourID = "*";
            toSelf = yourID.equals(userID);
        }

        return messages;
    }
    

    /**
     * Decides whether a line starts a new message: an action ("* "), a system line ("*** ") or a
     * name followed by ": ", each optionally after a timestamp. Empty lines and lines starting
     * with a space return false, so they become continuations.
     */
    private boolean canParse(String s) {
   
        if (s == null || s.length() == 0)
            return false;
        else if (s.startsWith(" "))
            return false;
        else if (s.startsWith("* ")) // AIM/ICQ action
            return true;
        else if (s.startsWith("*** ")) // Events & ** starts system msg
            return true;
         
        int nameStartIdx = 0;

        ParsePosition pp = new ParsePosition(0);

        // The parses share pp, and a failed parse leaves its index at 0, so each next format
        // starts from the line start. The +1 skips the space after the timestamp. A line that is
        // only a timestamp gives an index past the end and is rejected.
        if (folder.sdfTTime12.parse(s, pp) != null || folder.sdfTTime24.parse(s, pp) != null
                || folder.sdfTTime12s.parse(s, pp) != null || folder.sdfTTime24s.parse(s, pp) != null) {
            nameStartIdx = pp.getIndex()+1;
        }

        if (nameStartIdx > s.length())
            return false;
        else if (s.substring(nameStartIdx).startsWith("*** ")) // Events & ** starts system msg
            return true;
        else if (s.substring(nameStartIdx).startsWith("* "))
            return true;
        else if (s.indexOf(": ", nameStartIdx+1) != -1)
            return true;
        else
            return false;
    }



    private Message parseMessage(String s, Date prevDate, TimeZone timezone, boolean isGroupChat) {
        
        Message msg = null;
        Date date = prevDate;
        int nameStartIdx = 0;
        // A line carries only the time of day, and the calendar date comes from prevDate. With no
        // known previous date every message gets DATE_UNKNOWN, and the name is read from the start
        // of the line.
        if (prevDate != null && prevDate != IMmerge.DATE_UNKNOWN) {

            Calendar prevCal = Calendar.getInstance(timezone, Locale.US);
            prevCal.setTime(prevDate);

            Calendar cal = Calendar.getInstance(timezone, Locale.US);
            cal.setTime(prevDate);

            ParsePosition pp = new ParsePosition(0);
            date = folder.sdfTTime12.parse(s, pp);

            if (date == null)
                date = folder.sdfTTime24.parse(s, pp);

            if (date == null)
                date = folder.sdfTTime12s.parse(s, pp);

            if (date == null)
                date = folder.sdfTTime24s.parse(s, pp);

            if (date != null) {

                // The clock fields are read in the default zone and written into cal, which uses
                // the session zone.
                Calendar cal2 = Calendar.getInstance(Locale.US);
                cal2.setTime(date);
                cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal2.get(Calendar.SECOND));

                // A time earlier than the previous message means either a minute-only stamp inside
                // the same minute or a day wrap. Example: previous 14:05:30 and "[2:05 PM]" give
                // 14:05:00, so 14:05:30 is kept. Previous 23:58:10 and "[12:02 AM]" give 00:02:00
                // on the next day.
                if (cal.before(prevCal)) {
                    if (cal.get(Calendar.SECOND) == 0
                            && cal.get(Calendar.HOUR_OF_DAY) == prevCal.get(Calendar.HOUR_OF_DAY)
                            && cal.get(Calendar.MINUTE) == prevCal.get(Calendar.MINUTE)) {
                        //{{ Try to account for 1 minute lapses due to Trill client
                        // logging of multiple messages with the same minute time code.
                        cal = prevCal;
                    }
                    else {
                        // Restart from the previous date so the day is added to it, then put the
                        // parsed clock time back.
                        cal.setTime(prevDate);
                        cal.add(Calendar.DAY_OF_MONTH, 1);	
                        cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                        //}}
                    }
                }

                date = cal.getTime();
                nameStartIdx = pp.getIndex()+1;
            }
            else
                date = prevDate;

        }
        else
            date = IMmerge.DATE_UNKNOWN;

        // TODO:
        // requirement here: date is parsed
        // move this to readSession()
        String fromName = null;
        boolean msgIsSend = false;
        if (s.substring(nameStartIdx).startsWith("*** ")) {
            msg = new Message(Message.T_INFO, date, s.substring(nameStartIdx+4), false);
        }
        else if ((s.substring(nameStartIdx).startsWith("* "))) {
            // In an action line the name ends at the next space and the rest is the text, e.g. "*
            // bob waves" gives "bob" and "waves". "* bob" alone gives "bob" and no text.
            nameStartIdx += "* ".length();
            int nameEndIdx = s.indexOf(" ", nameStartIdx);
            if (nameEndIdx == -1)
                nameEndIdx = s.length();
            fromName = s.substring(nameStartIdx, nameEndIdx);
            msgIsSend = guessIsSend(fromName, null, isGroupChat, promptOnNewName, promptOnVagueName);
            msg = new Message(Message.T_ACTION, date,
                    nameEndIdx < s.length() ? s.substring(nameEndIdx+1) : "", msgIsSend);
            msg.setFromName(fromName);
        }
        else {
            // The name is everything before the first ": ", so a name containing ": " is cut
            // there. The search starts one past the name start, so the name has at least one
            // character.
            int nameEndIdx = s.indexOf(": ", nameStartIdx+1);
            if (nameEndIdx != -1) {
                fromName = s.substring(nameStartIdx, nameEndIdx);
                msgIsSend = guessIsSend(fromName, null, isGroupChat, promptOnNewName, promptOnVagueName);
                msg = new Message(Message.T_MESSAGE, date,
                        s.substring(nameEndIdx+2), msgIsSend);
                msg.setFromName(fromName);
            }
            else { // parsing strategy failed
                IMmerge.frontEnd.warn(toString() + ": Assumed we could parse message, but could not at line:\n"+ s);   
            }


        }
        return msg;
    }



	/**
	 * Reads one session from the reader into sbOrig and builds session from it. Returns false only
	 * when the file ends with nothing collected. A file ending inside a session still returns true
	 * with a null end date. Text before any start line is taken as the tail of a session.
	 */
	public boolean readSession() throws IOException {
		MyReader reader = getMyReader();
		boolean sessOpen = false; // used to infer new line positions since session ops & close are
		// the only fn lines to parse
		String s = reader.readLine();
        StringBuffer sbOrig = new StringBuffer();
        
		Date date = IMmerge.DATE_UNKNOWN, endDate = null;
		String ownerID = "";
		String userNick = null;
        TimeZone zone = null;
        int ownerIDStartIdx = sessStart.length();

		while (s != null) {
			if (!sessOpen) {
                int nameEndIdx;
				// A start line missing its first three letters is accepted only on the first line
				// of the file, since startOfFile is cleared after the first pass.
				if ((s.startsWith(sessStart) || (startOfFile && s.startsWith(sessStart2)))
						&& (nameEndIdx = s.lastIndexOf("):", s.length()-24)) > -1) {
					// Session Open
					sessOpen = true;
                    if (s.startsWith("sion")) {
                        sbOrig.append("Ses"); // fix the log text
                        ownerIDStartIdx = sessStart2.length();
                    }
					sbOrig.append(s).append(NL); //TODO add start of line methods FIXME appending NL here
					// Skips "):" and the space after it. Example: "Session Start (me:bob): Thu May
					// 21 03:13:44 2009 -0400" gives owner "me", nick "bob" and the date text.
					int dateStartIdx = nameEndIdx + ").:".length();
                    try {
                        String dstr = s.substring(dateStartIdx).trim();
                        date = sessDateFormatTZ.parse(dstr);
                        // The trailing offset becomes a GMT zone id: "-0400" gives "GMT-0400". If
                        // only the zoneless format parses, zone stays null and message parsing
                        // falls back to the folder's zone. If neither parses, date stays
                        // DATE_UNKNOWN.
                        String tzstr = "GMT" + dstr.substring(dstr.lastIndexOf(" ")+1);
                        zone = TimeZone.getTimeZone(tzstr);

                    } catch (ParseException pe) { // FIXME TODO option to use non-timezone-specified datef
						try {
						date = folder.sessDateFormat.parse(s.substring(dateStartIdx));
						} catch (ParseException pe2) {
							IMmerge.frontEnd.warn("Could not parse date \"" + s.substring(dateStartIdx) +
							"\". Using -1.");
						}
					}
                    int ownerIDEndIdx = s.indexOf(":", ownerIDStartIdx);
                    int nameStartIdx = ownerIDEndIdx+1;
                    // The owner ID runs to the first colon after "(", so it cannot contain one.
                    // The nick runs to the last "):".
                    ownerID = s.substring(ownerIDStartIdx, ownerIDEndIdx);
                    userNick = s.substring(nameStartIdx, nameEndIdx);

					if (!nameOffered && !userID.equals(userNick) ) {
                        IMmerge.offerDefaultName(med, userID, userNick);
                        nameOffered = true;
                    }
					assert date != null;
				}
                else if (s.trim().length() > 0) {
                    sessOpen = true; // guess that we're in the middle of the first session
                    sbOrig.append(s).append(NL);
                }
			}
			else { // sess open
                
                int nameEndIdx;
                if (s.startsWith(sessStart) && (nameEndIdx = s.lastIndexOf("):", s.length()-24)) > -1) {
                    // NOTE assumes this is a log that does not done w/ a sess msg!
                    reader.reset();
                    sessOpen = false;
                    sbOrig.append(NL).append(NL);
                    break; // this readSession() done
                }

                sbOrig.append(s).append(NL);
                // A Session Close line ends the session
                int nameEndIdx1;
                if (s.startsWith(sessClose) && (nameEndIdx1 = s.lastIndexOf("):", s.length()-24)) > -1) {
                    sessOpen = false;
                   // Add nl nl, newx session prepping
                   if (sbOrig.length() > (NL+NL).length()) {
                       String nlnl = sbOrig.substring(sbOrig.length()-((NL+NL).length()));
                       if (! nlnl.equals(NL+NL))
                           sbOrig.append(NL).append(NL);
                   }
                    // End of Session!
                        int dateStartIdx = nameEndIdx1 + ").:".length();
                        try { //TODO FIXME try-catches take double time; parse dates a different way
                            // Every branch breaks, so a close line ends this call without a new
                            // mark. The next call reads on from the line after it.
                            endDate = sessDateFormatTZ.parse(s.substring(dateStartIdx));
                            break;
                        } catch (ParseException pe) { // FIXME TODO option to use non-timezone-specified datef

                            try {
                                endDate = folder.sessDateFormat.parse(s.substring(dateStartIdx));
                                break; //break where no parse ex occurs
                            } catch (ParseException pe2) {
                                IMmerge.frontEnd.warn("Could not parse date \"" + s.substring(dateStartIdx) +
                                "\". Using -1.");
                                endDate = IMmerge.DATE_UNKNOWN;
                                break;
                            }
                        }
                } //END OF SESSION
            } //END ELSE, SESS OPEN

			startOfFile = false;
            reader.mark(512); //TODO trillParser mark optimize, reset to last sess pos?
			s = reader.readLine();
		} //END WHILE
		assert s == null || !sessOpen; //hit an open session but read the end of the file OR sessOpen is false

		if (s == null && !sessOpen) {
			empty = true;
			reader.close();
			return false;
		} // else, next session found

		assert s == null ^ !sessOpen; // lower-order "^" acts as XOR
		assert date != null;

		session = new Session(sbOrig.toString(), FORMAT, ownerID, date, endDate);
        session.setUserNick(userNick);
        session.setLazyMsgParser(this);
        session.setTimeZone(zone);

        return true;
	}

	public Session getSession() {
		assert session != null;
		return session;
	}


	public static void options(boolean preferUseBuiltInFrontEnd) {
	}

    /**
     * Converts a format written with % codes into a SimpleDateFormat pattern. Quoting runs before
     * the code replacement so the inserted pattern letters stay unquoted. Only the one letter
     * after % is a code, and later letters are literal, e.g. "at %h:%m" gives "'at' HH:mm".
     */
    static SimpleDateFormat translateDateFormat(String trillFormat) {
        String sdfString = trillFormat.replaceAll("'", "''"); // escape quotes
        // quote literal letter runs that are not % codes
        sdfString = sdfString.replaceAll("(^[A-Za-z]+)|(([^%])([A-Za-z]+))", "$3'$4$1'");

        sdfString = sdfString.replaceAll("%h", "HH"); //hours in 24
        sdfString = sdfString.replaceAll("%H", "hh"); //hours in am/pm
        sdfString = sdfString.replaceAll("%m", "mm"); //min
        sdfString = sdfString.replaceAll("%s", "ss"); //sec
        sdfString = sdfString.replaceAll("%a", "a"); //AM/PM
        sdfString = sdfString.replaceAll("%N", "MM"); //month of year 01-12
        sdfString = sdfString.replaceAll("%n", "MMMM"); //month full name
        sdfString = sdfString.replaceAll("%D", "dd"); //day of month 01-31
        sdfString = sdfString.replaceAll("%d", "EEEE"); //day of week name

        return new SimpleDateFormat(sdfString, Locale.US);
    }


	/**
	 * Creates one reader per ".log" file in the medium folder and its Query and Channel
	 * subfolders. Readers are grouped under the file name lowercased without extension, so names
	 * differing only in case share one list. The name as written becomes the reader's user ID. A
	 * medium with no folder name is skipped.
	 */
	public static void mapSessReaders(
			Hashtable<String, Vector<SessionReadable>> userSR,
			File dir, int med, TrInFolder folder) {

		if (med >= mediumFolders.length || mediumFolders[med]==null)
			return;

		String userCase;
		String user;
		File dirM = new File(dir, mediumFolders[med]); // FIXME check
		File dirQ = new File(dirM, "Query");
		File dirC = new File(dirM, "Channel"); // TODO check this works w/ Astra

		if (!dirM.isDirectory()) return;

		File filelist[][] = new File[3][];//FIXME cant support or and wouldnt sort correctly
		filelist[0] = dirM.listFiles(); // medium folder
		filelist[1] = (dirQ.isDirectory()) ? dirQ.listFiles() : new File[]{}; // "Query" subfolder
		filelist[2] = (dirC.isDirectory()) ? dirC.listFiles() : new File[]{}; // "Channel" subfolder

		File f;
		for (int qd = 0; qd <= 2; qd++) {
			for (int k = 0; k < filelist[qd].length; k++) {
				f = filelist[qd][k];

				String filename = f.getName();
				if (f.isFile() && filename.endsWith(".log")) { //not folder

					userCase = filename.substring(0, filename.length()-4); //remove extension
					user = userCase.toLowerCase();

					TrLogReader lg = new TrLogReader(f, med, userCase);
					// folder must be set before parsing, since both parsers take their formats and
					// the fallback zone from it.
					lg.folder = folder;

					// Note that each LogReader has its own MyReader.

					if (userSR.containsKey(user)) {
						Vector<SessionReadable> logs = userSR.get(user);
						logs.add(lg);
					}
					else {
						Vector<SessionReadable> logs = new Vector<SessionReadable>();
						logs.add(lg);
						userSR.put(user, logs);

					}
				}
			}
		}
	}



    public static void mapMsgReaders(
            Hashtable<String, Vector<MessageReadable>> userMR,
            File dir, int medium) {
	}




	/**
	 * Manual time zone experiment. Each argument is a % format, and stdin lines are parsed with it
	 * until an empty line.
	 */
	public static void main(String[] args) throws IOException, ParseException {

		String tstamp, tstampZ, time, timeZ;
		tstamp = "Thu May 21 03:13:44 2009";
		tstampZ = "Thu May 21 03:13:44 2009 -0400";
		time = "[3:20 AM]";
		timeZ = "[3:20 AM] -0400";

		/////
		Date adate = TrLogWriter.sessDateFormatTZ.parse(tstampZ);
		System.out.println(adate + " desired -- " + adate.getTimezoneOffset());
		Date bdate = TrLogWriter.sessDateFormat.parse(tstamp);
		System.out.println(bdate + " no zone -- " + bdate.getTimezoneOffset());

		Calendar acal = Calendar.getInstance();
		acal.setTime(adate);

		System.out.println(acal.getTime());
		///////
		Calendar ccal = Calendar.getInstance();
		SimpleDateFormat sdfTTime12Z = new SimpleDateFormat("[hh:mm a] Z", Locale.US);
		SimpleDateFormat sdfTTime12 = new SimpleDateFormat("[hh:mm a]", Locale.US);

		Date cdate = sdfTTime12Z.parse(timeZ);
		System.out.println(cdate);
		ccal.setTime(cdate);
		ccal.set(Calendar.DAY_OF_MONTH, acal.get(Calendar.DAY_OF_MONTH));
		ccal.set(Calendar.YEAR, acal.get(Calendar.YEAR));
		ccal.set(Calendar.MONTH, acal.get(Calendar.MONTH));

		System.out.println(ccal.getTime());

		/////////

		System.out.println("--");
		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);
		sdfTTime12.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);
		sdfTTime12.setTimeZone(TimeZone.getTimeZone("EST"));
		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);

		sdfTTime12.setTimeZone(TimeZone.getTimeZone("EDT"));
		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);

		sdfTTime12.setTimeZone(TimeZone.getTimeZone("-0500"));
		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);

		sdfTTime12.setTimeZone(TimeZone.getTimeZone("-0400"));

		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);

		sdfTTime12.setTimeZone(TimeZone.getTimeZone("GMT-0500"));

		cdate = sdfTTime12.parse(time);
		System.out.println(cdate);


		///

		System.out.println(Integer.parseInt("-0400"));

		System.out.println("--");

		Date ddate = sdfTTime12.parse(time);
		System.out.println(ddate);
// suggested solution: try using local cal to parse time, with timezone correction
// suggested solution: try using  tz given to parse time, with local cal
// suggested solution: try using local tz to parse AND HOP TO THAT tz.....
		System.out.println("----- try using local cal to parse time, put hh:mm:ss in");
		System.out.println("----- try using given tz to parse time, local cal to set");
		System.out.println("----- use local tz to parse time and retrieve time, set hh:mm into cal with sess tz");
		
		//WINNER
		sdfTTime12.setTimeZone(TimeZone.getDefault());
		Date edate = sdfTTime12.parse(time);
		System.out.println(edate);
		Calendar ecal = Calendar.getInstance(TimeZone.getDefault());
		ecal.setTime(edate);
		acal.setTime(adate); 
		acal.setTimeZone(TimeZone.getTimeZone("GMT-0400"));
		acal.set(Calendar.HOUR_OF_DAY, ecal.get(Calendar.HOUR_OF_DAY)); 
		acal.set(Calendar.MINUTE, ecal.get(Calendar.MINUTE)); 
		acal.set(Calendar.SECOND, ecal.get(Calendar.SECOND)); 
		System.out.println(acal.getTime());
		
		System.out.println("---- use local tz to parse yy-mm-dd from sess, set into cal with sdf from time, using output tz");
		System.out.println("----");
		// another candidate solution
		Date fdate = sdfTTime12.parse(time);
		Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
		if (fdate != null) {
			
			acal.setTime(adate);
				acal.setTimeZone(TimeZone.getDefault()); //TODO check this is working right
				
			cal2.setTime(fdate);
			// TODO change the date from Jan 1, 1970 to the session's date
			//TODO change ending conditions, if at 12am, try to save w/ other zone...
			cal2.set(Calendar.YEAR, acal.get(Calendar.YEAR)); // might not have y2k compatibility
			cal2.set(Calendar.MONTH, acal.get(Calendar.MONTH)); // may have problem with 24h wrap
			cal2.set(Calendar.DAY_OF_MONTH, acal.get(Calendar.DAY_OF_MONTH));

			if (cal2.before(acal)) {

			}

			System.out.println(cal2.getTime());

		}


		////////
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String s = null;

		for (int i=0; i < args.length; i++) {
			SimpleDateFormat sdf = translateDateFormat(args[i]);
			System.out.println( i + ". " + sdf.toPattern());

			for (s = in.readLine(); s != null && !s.equals(""); s = in.readLine()) {
				try {
					Date date = sdf.parse(s);
					date.setYear((new Date()).getYear());
					System.out.println(date);
				} catch (ParseException pe) { System.out.println(pe); }

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);

				try {
					cal.setTime(sdf.parse(s));
				} catch (ParseException pe) { System.out.println(pe); }
				cal.set(Calendar.YEAR, year); // might not have y2k compatibility
				System.out.println(cal.getTime());
				System.out.println(cal);

			}
		}
	}


    @Override
    protected LogReader clone() {
        TrLogReader copy = new TrLogReader(getFile(), getMedium(), getUserID());
        copy.folder = folder;
        return copy;
    }

}
