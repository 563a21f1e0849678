/*
 * Writes conversations as plain-text Trillian-style .log files, with one writer for each
 * conversation partner and medium. mapSessWriters creates the Query or Channel folders and a
 * writer for each user key, and gives each writer the owning TrOutFolder and its message timestamp
 * format. writeSession then filters by owner, copies sessions already in this format unchanged,
 * and otherwise renders them through format(Session), which formats each message with
 * format(Message, String). Owner nicknames are cached on the folder for each medium, and user
 * nicknames in each writer.
 */
package net.melvora.immerge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class TrLogWriter extends SessionWriter
{
	/**
	 * These are the header and footer prefixes. format(Session) completes them as "Session Start
	 * (owner:nick): " and "Session Close (nick): ", each followed by a session date.
	 */
	private static final String sessStart = "Session Start (";
	private static final String sessClose = "Session Close (";
	
	/**
	 * Locale.US keeps day and month names in English whatever the default locale is. The TZ
	 * variant adds the zone offset through the Z pattern letter, and TrOutFolder.useTZLog picks
	 * between the two.
	 */
	public static final SimpleDateFormat sessDateFormat =
		new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
	public static final SimpleDateFormat sessDateFormatTZ =
		new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US);
	/**
	 * Assigned from the folder right after construction. format(Message, String) dereferences it,
	 * so it must be set before any session is written.
	 */
	SimpleDateFormat msgDateFormat;
	
	public static final int FORMAT = IMmerge.getLogFormatId("TrLog");
	private static final String[] mediumFolders = TrLogReader.mediumFolders;
	private String medium;
	
	/**
	 * Must also be set before writeSession, which reads splitOwner, ownerIDs and the shared
	 * nickname cache from it.
	 */
	TrOutFolder folder;
	
	/**
	 * Each writer serves one user ID, so the user's default name is looked up once and reused for
	 * every received message without a sender name.
	 */
	private boolean askedForUserNick = false;
	private String savedUserNick;
	
	public TrLogWriter(File file, String userID, String ownerID, int med)
	{
		super(file, userID, ownerID, "utf8");
		// med is inherited; it indexes mediumFolders and the folder's per-medium arrays.
		this.med = med;
		medium = mediumFolders[med];
		// The file is written as UTF-8 with a byte order mark.
		setUseBOM(true);
	}
	
	protected BufferedWriter getBufferedWriter() throws IOException
	{
		return super.getBufferedWriter();
	}
	
	public void writeSession(Session sess) throws IOException
	{
		BufferedWriter out = getBufferedWriter();
		
		// With owner separation, sessions of any other owner are skipped and nothing is written
		// for them.
		if(folder.splitOwner && !sess.getOwnerID().equals(folder.ownerIDs[med]))
			return;
		
		// A session read from this same format is written as its original text instead of being
		// reformatted. A session with no parsed messages writes nothing.
		if(sess.getOriginalFormat() == FORMAT)
			out.write(sess.getOriginal());
		else if(sess.getMessages() != null)
			out.write(format(sess));
	}
	
	/**
	 * Builds one log line per message. It returns "" for types with no line, including file
	 * transfers with empty text.
	 */
	protected String format(Message msg, String ownerID)
	{
		String prefix = "";
		
		// Without a timestamp the line starts with the name, since a leading space marks a
		// continuation line.
		String stamp = msgDateFormat.format(msg.getDate());
		if(stamp.length() > 0)
			prefix += stamp + " ";
		
		// a regular chat message
		if(msg.getType() == Message.T_MESSAGE)
		{
			String fromName;
			if(msg.getFromName() != null) fromName = msg.getFromName();
			else if(msg.isSend())
			{
				// The owner nick cache lives on the folder and is shared by all its writers of the
				// medium. It is read back only when owners are split; otherwise the default name is
				// looked up for every sent message.
				if(folder.splitOwner && folder.askedForOwnerNick[med])
					fromName = folder.savedOwnerNick[med];
				else
				{
					fromName = IMmerge.getDefaultName(med, ownerID);
					// When no default name is known, the raw ID is used as the sender name.
					if(fromName == null) fromName = ownerID;
					folder.savedOwnerNick[med] = fromName;
					folder.askedForOwnerNick[med] = true;
				}
			}
			else
			{
				if(askedForUserNick)
					fromName = savedUserNick;
				else
				{
					fromName = IMmerge.getDefaultName(med, userID);
					if(fromName == null) fromName = userID;
					savedUserNick = fromName;
					askedForUserNick = true;
				}
			}
				
			prefix += fromName + ": ";
		}
		else if(msg.getType() == Message.T_INFO ||
			   msg.getType() == Message.T_CHAT_JOIN ||
			   msg.getType() == Message.T_CHAT_LEAVE)
			prefix += "*** ";
		else if(msg.getType() == Message.T_ACTION)
			prefix += "* ";
		else if((msg.getType() == Message.T_FILE_INIT ||
				 msg.getType() == Message.T_FILE_SUCCESS ||
				 msg.getType() == Message.T_FILE_FAIL) &&
				msg.getText() != null && msg.getText().length() > 0)
			prefix += "*** ";
		else
			return "";
		
		// Each line break becomes NL plus a space, so "a\nb" yields "a", NL, " b", NL.
		return prefix + msg.getText().replaceAll("(\r\n|\r|\n)", NL + " ") + NL;
	}

	protected String format(Session sess)
	{
		// The owner shown in the header is the writer's own ID if set, else the session's owner,
		// else the medium folder name.
		String ownerID = yourID;
		if(ownerID == null)
		{
			ownerID = sess.getOwnerID();
			if(ownerID == null) ownerID = medium;
		}
		StringBuffer sb = new StringBuffer();
		
		// Messages are formatted before the header because that pass fills the user nickname cache
		// read just below. Reversing the order could put the raw user ID in the header instead of
		// the looked-up name.
		for(Message msg : sess.getMessages())
			sb.append(format(msg, ownerID));
		
		String userNick = sess.getUserNick();
		if(userNick == null)
		{
			if(askedForUserNick)
				userNick = savedUserNick;
			if(userNick == null)
				userNick = userID;
		}
		
		String prefix = sessStart + ownerID + ":" + userNick + "): " +
			(folder.useTZLog ? sessDateFormatTZ : sessDateFormat)
				.format(sess.getDate()) + NL;
		String suffix = sessClose + userNick + "): " +
			(folder.useTZLog ? sessDateFormatTZ : sessDateFormat)
				.format(sess.getEndDate()) + NL + NL + NL;
		
		return prefix + sb + suffix;
	}
	
	public int getFormat()
	{
		return FORMAT;
	}
	

	public static void mapSessWriters(Hashtable<String, Vector<SessionWriter>> userSW,
			TrOutFolder folder, File dir, int med)
	{
		File dirM = new File(dir, mediumFolders[med]);
		File dirMQ = new File(dirM, "Query");
		File dirMC = new File(dirM, "Channel");
		
		// Without useQuery, both Query and Channel collapse into the medium folder itself.
		if(!folder.useQuery)
		{
			if(!dirM.isDirectory() && !dirM.mkdirs())
			{
				IMmerge.frontEnd.error("Couldn't create directory '" + dirM + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				// If a directory can't be created, this medium is skipped entirely and no writer
				// is added for any user.
				return;
			}
			dirMQ = dirM;
			dirMC = dirM;
		}
		else
		{
			if(!dirMQ.isDirectory() && !dirMQ.mkdirs())
			{
				System.out.println("Error: Couldn't create directory '" + dirMQ + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				return;
			}
			if(!dirMC.isDirectory() && !dirMC.mkdirs())
			{
				System.out.println("Error: Couldn't create directory '" + dirMC + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				return;
			}
		}
		
		Enumeration<String> userIDs = userSW.keys();
		while(userIDs.hasMoreElements())
		{
			String user = userIDs.nextElement();
			
			// Channel conversations go to the "Channel" folder
			boolean useChDir = (med == IMmerge.M_IRC &&
										user.indexOf("#") != -1) ||
								(med == IMmerge.M_MSN &&
										user.startsWith("Group Conversation"));
			File f = new File(useChDir ? dirMC : dirMQ, user + ".log");
			TrLogWriter lw = new TrLogWriter(f, user, folder.ownerIDs[med], med);
			lw.yourNick = IMmerge.ownerNames[med];
			lw.folder = folder;
			lw.msgDateFormat = folder.msgDateFormat;
			// The keys come from userSW itself, so each one already has a vector to append to.
			userSW.get(user).add(lw);
		}
	}
}
