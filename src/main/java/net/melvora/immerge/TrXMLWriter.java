/*
 * Writes chat sessions as one file per contact of self-closing XML-like elements, with attribute
 * values percent-encoded. mapSessWriters creates a medium's Query and Channel folders and attaches
 * one writer per contact, setting the shared TrOutFolder and channel flag that formatting later
 * reads. writeSession either copies a session already in this format verbatim or builds it through
 * format(Session), which wraps one format(Message) element per message between start and stop
 * session elements. Default nicknames are looked up once and cached: the contact's on the writer,
 * the owner's per medium in the shared folder.
 */
package net.melvora.immerge;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrXMLWriter extends SessionWriter {
	/**
	 * Format id registered under this name; writeSession compares it with a session's original
	 * format to decide on a verbatim copy.
	 */
	public static final int FORMAT = IMmerge.getLogFormatId("TrXML");
	private static final String[] mediumFolders = TrLogReader.mediumFolders;
	private String medium;
	private String encUserID; // Escaped full userID
	private String encYourID; // Escaped full yourID
	/**
	 * Set by mapSessWriters for channel files; when true, group messages carry no "to" attribute.
	 */
	private boolean inChannel = false;
	/**
	 * Must be set before writeSession or format(Message) run, since both read it; mapSessWriters
	 * sets it right after construction.
	 */
	private TrOutFolder folder;
	/**
	 * Together with savedUserNick, caches the contact's default name so it is looked up at most
	 * once per writer.
	 */
	private boolean askedForUserNick = false;
	private String savedUserNick;
	
	public TrXMLWriter(File file, String userID, String ownerID, int med) {
		super(file, userID, ownerID, "iso-8859-1");
		// med is a field of SessionWriter; it indexes mediumFolders here and the folder's
		// per-medium nick arrays later.
		this.med = med;
		medium = mediumFolders[med];
		assert (userID != null);
		encUserID = encode(userID);
		if(ownerID != null) encYourID = encode(ownerID);
	}

	/**
	 * Percent-encodes the UTF-8 bytes of s, keeping only ASCII digits, letters and '_' as they
	 * are. For example "a b" gives "a%20b" and "é" (bytes C3 A9) gives "%C3%A9". Bytes of 0x80 and
	 * above are negative as Java bytes, so they fail every range test and are encoded; masking
	 * with 0xff gives at most two hex digits.
	 */
	public static String numericEntity(String s) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			OutputStreamWriter sw = new OutputStreamWriter(byteStream, "utf8");
			sw.write(s);
			sw.close();
		} catch (UnsupportedEncodingException uee) {
			IMmerge.frontEnd.error("utf8 encoding not supported.");
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte bytes[] = byteStream.toByteArray();
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if((0x30 <= b && b <= 0x39) || (0x61 <= b && b <= 0x7A) || (0x41 <= b && b <= 0x5A) || b == 0x5F) {
				out.append((char)b);
			} else {
				String hh = Integer.toHexString(0xff & b).toUpperCase();
				// Pads single-digit codes, e.g. a tab (0x09) becomes "%09".
				if(hh.length() < 2) {
					hh = "0" + hh;
				} else if(hh.length() > 2) {
					System.out.println("Warning: Character did not become proper entity " + (char)b + "=" + hh);
				}
				out.append("%" + hh);
			}
		}
			
		return out.toString();
	}
	
	/**
	 * '&' must be replaced before '<', or the '&' of "&lt;" would be escaped again. "<" ends up as
	 * "%26lt%3B".
	 */
	public static String encode(String s) {
		return numericEntity(s.replaceAll("&", "&amp;").replaceAll("<", "&lt;"));
	}

	//create a new block of message lines, possibly prefixed by another message
  protected String format(Message msg, String ownerID, String sessUserNick) {
  	String type = msg.isSend()? "outgoing_":"incoming_";
  	String tag;
  	if     (msg.getType() == Message.T_MESSAGE) {
  		tag = "message";
  		type+=(msg.isGroupChat()? "group":"private")+"Message";
  	} else if(msg.getType() == Message.T_INFO || 
  			      msg.getType() == Message.T_CHAT_JOIN ||
  			      msg.getType() == Message.T_CHAT_LEAVE) {
  		tag = "message";
  		type = "information_standard";
  	} else if(msg.getType() == Message.T_ACTION) {
  		tag = "message";
  		type+=(msg.isGroupChat()? "group":"private")+"Action";
  	} else if(msg.getType() == Message.T_FILE_INIT) {
  		tag = "filetransfer";
  		type+="filetransferInitialize";
  	} else if(msg.getType() == Message.T_FILE_SUCCESS || 
  			      msg.getType() == Message.T_FILE_FAIL) {
  		tag = "filetransfer";
  		type+="filetransferUninitialize";
  	} else {
  		return "";
  	}
  	
  	// Time is in whole seconds: a date of 1500 ms is written as time="1".
  	String prefix = "<" + tag + " type=\"" + type + "\" time=\"" +
  	msg.getDate().getTime()/1000 + "\" medium=\"" + medium + "\"";
  	if(msg.getType() == Message.T_MESSAGE && !msg.isGroupChat() ||
  	   msg.getType() == Message.T_ACTION && !msg.isGroupChat() ||
  	   msg.getType() == Message.T_FILE_INIT ||
  	   msg.getType() == Message.T_FILE_SUCCESS ||
  	   msg.getType() == Message.T_FILE_FAIL) {
  		// For a sent message the contact is the recipient and the owner the sender; a received one
  		// swaps them.
  		prefix += " to=\"" + (msg.isSend()?encUserID:encode(ownerID)) +
  		          "\" from=\"" + (msg.isSend()?encode(ownerID):encUserID) + "\"";
  	}
  	if(msg.getType() == Message.T_MESSAGE ||
  		 msg.getType() == Message.T_ACTION) {
  		String fromName;
  		if      (msg.getFromName() != null) {
  			fromName = msg.getFromName();
  		} else if(msg.isSend()) {
  			// The medium's saved owner nick is reused only when the folder splits by owner.
  			// Otherwise the default name is looked up for every sent message.
  			if(folder.splitOwner && folder.askedForOwnerNick[med]) {
  				fromName = folder.savedOwnerNick[med];
  			} else {
  				fromName = IMmerge.getDefaultName(med, ownerID);
    		  if(fromName == null) { fromName = ownerID; }
    		  folder.savedOwnerNick[med] = fromName;
    		  folder.askedForOwnerNick[med] = true;
  			}
  		} else {
  			// A contact nick from the session wins; otherwise the writer's cached default is used,
  			// falling back to the raw userID when no default name exists.
  			fromName = sessUserNick;
  			if(fromName == null) {
  				if(askedForUserNick) {
  					fromName = savedUserNick;
  				} else {
    	  		fromName = IMmerge.getDefaultName(med, userID);
  	    		if(fromName == null) { fromName = userID; }
  		  		savedUserNick = fromName;
  		  		askedForUserNick = true;
  				}
  			}
  		}
  		if(msg.isGroupChat()) {
      	if(!inChannel) { prefix += " to=\"" + encUserID + "\""; }
  			prefix += " from=\"" + encode(fromName) + "\"";
        prefix += " location=\"" + encUserID + "\"";
  		} else {
  			prefix += " from_display=\"" + encode(fromName) + "\"";
  		}
  	}
  	Message extraMsgBefore = null;
  	if((msg.getType() == Message.T_MESSAGE ||
  			msg.getType() == Message.T_ACTION ||
  			msg.getType() == Message.T_INFO || 
  			msg.getType() == Message.T_CHAT_JOIN ||
  			msg.getType() == Message.T_CHAT_LEAVE) && msg.getText() != null) {
   	  // Each newline gets a following space, so "a\nb" is written as "a\n b".
   	  prefix += " text=\"" + encode(msg.getText().replaceAll("\n","\n ")) + "\"";
  	}
  	if(msg.getType() == Message.T_FILE_INIT ||
  			msg.getType() == Message.T_FILE_SUCCESS) {
  		prefix += " link=\"" + encode(msg.getFileName()) + "\"";
  		if(msg.getText() != null && msg.getText().length() > 0) {
    		// A transfer's text is written as a separate T_INFO message placed before the transfer
    		// element. T_INFO never creates another extra message, so the recursion is one level
    		// deep.
    		extraMsgBefore = 
    		  new Message(Message.T_INFO, msg.getDate(), msg.getText(), msg.isSend());
  		}
  	}
  	if(msg.getType() == Message.T_FILE_FAIL) {
  		if(msg.getError() != null) {
  			prefix += " text=\"" + encode(msg.getError().replaceAll("\n","\n ")) + "\"";
  		}
  		if(msg.getText() != null && msg.getText().length() > 0) {
  			extraMsgBefore = 
  			  new Message(Message.T_INFO, msg.getDate(), msg.getText(), msg.isSend());
  		}
  	}
   	String suffix = "/>"+NL;
		if(extraMsgBefore != null) {
			// The info element comes first in the returned string so it precedes the transfer in
			// the file.
			return format(extraMsgBefore, ownerID, sessUserNick) + prefix + suffix;
		} else {
      return prefix + suffix;
		}
	}
    
	/**
	 * Session times are also in seconds. Messages are formatted with the session's own owner ID
	 * and contact nick, not the writer's.
	 */
	protected String format(Session sess) {
		String prefix =
			"<session type=\"start\" time=\"" + sess.getDate().getTime()/1000 +
			"\" medium=\"" + medium + "\" to=\"" + encUserID + "\" from=\"" +
			encode(sess.getOwnerID()) + "\"/>" + NL;
    	String suffix =
      "<session type=\"stop\" time=\"" + sess.getEndDate().getTime()/1000 +
			"\" medium=\"" + medium + "\" to=\"" + encUserID + "\" from=\"" +
			encode(sess.getOwnerID())+ "\"/>" + NL;
		String buffer = "";
		for(Message msg : sess.getMessages()) {
			buffer += format(msg, sess.getOwnerID(), sess.getUserNick());
		}
		return prefix + buffer + suffix;
	}

  /**
   * Returns without writing when the folder splits by owner and the session's owner is not this
   * medium's owner, and also for converted sessions with no messages, so these leave no empty
   * start/stop pair.
   */
  @Override
  public void writeSession(Session sess) throws IOException {
  	BufferedWriter out = getBufferedWriter();
  	if(folder.splitOwner && (!sess.getOwnerID().equals(folder.ownerIDs[med])))
  		return; // don't write sessions in folder which do not belong to "me".
    if(sess.getOriginalFormat() == FORMAT) {
    	out.write(sess.getOriginal());
    } else {
      if(sess.getMessages() == null || sess.getMessages().isEmpty()) return;
      out.write(format(sess));
    }
  }
  
  @Override
  public int getFormat() {
  	return FORMAT;
  }
  
  /**
   * Creates the Query and Channel folders for one medium and adds a TrXMLWriter for each contact
   * key of userSW to that contact's writer list. If either folder cannot be created, no writers
   * are added for the medium.
   */
  public static void mapSessWriters(Hashtable<String, Vector<SessionWriter>> userSW,
  		                              TrOutFolder folder, File outPath, int med) {
  	String mediumPath = outPath + File.separator + mediumFolders[med];
  	String queryDirPath   = mediumPath   + File.separator + "Query";
  	String channelDirPath = mediumPath   + File.separator + "Channel";
  	File dir = new File(queryDirPath);
  	if(!dir.isDirectory() && !dir.mkdirs()) {
  		System.out.println("Error: Couldn't create directory '" + queryDirPath + "'\nSkipping write of Trillian XML format, " + mediumFolders[med] + " medium.");
  		return;
  	}
  	dir = new File(channelDirPath);
  	if(!dir.isDirectory() && !dir.mkdirs()) {
  		System.out.println("Error: Couldn't create directory '" + channelDirPath + "'\nSkipping write of Trillian XML format, " + mediumFolders[med] + " medium.");
  		return;
  	}
  	Enumeration<String> userIDs = userSW.keys();
  	while(userIDs.hasMoreElements()) {
    	String user = userIDs.nextElement();
  		// && binds tighter than ||, so "Group Conversation" names go to Channel on every medium,
  		// while '#' counts only for IRC.
  		boolean useChDir = (med == IMmerge.M_IRC && user.indexOf("#") != -1  ||
      		                user.startsWith("Group Conversation")); // #channels and group conversations
  		String userDirPath = useChDir? channelDirPath : queryDirPath;
  		// The file name is the contact ID plus ".xml"; a contact such as "../x" could resolve
  		// outside the folder, which isInsideDir rejects.
  		File f = new File(userDirPath + File.separator +
  						          user + ".xml");
  		if(!isInsideDir(new File(userDirPath), f)) {
  			System.out.println("Error: Log file for '" + user + "' would lie outside '" + userDirPath + "'\nSkipping write of Trillian XML format for this user.");
  			continue;
  		}
  		TrXMLWriter log =
  			new TrXMLWriter(f, user, IMmerge.ownerIDs[med], med);
  		if(useChDir) {
    		log.inChannel = true;
  		}
  		log.yourNick = IMmerge.ownerNames[med];
  		log.folder = folder;
  		userSW.get(user).add(log);
    } 
  }

  /**
   * Compares canonical paths with a trailing separator, so "/out/Query2/a.xml" is not taken as
   * inside "/out/Query". A path that cannot be resolved counts as outside.
   */
  private static boolean isInsideDir(File dir, File f) {
  	try {
  		String base = dir.getCanonicalPath();
  		if(!base.endsWith(File.separator)) base += File.separator;
  		return f.getCanonicalPath().startsWith(base);
  	} catch (IOException e) {
  		return false;
  	}
  }
}
