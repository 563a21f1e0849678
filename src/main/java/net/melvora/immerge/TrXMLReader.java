package net.melvora.immerge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads Trillian XML logs. Each readSession call yields the raw text of one session, and messages
 * are parsed only when asked for.
 */
public class TrXMLReader extends LogReader implements SessionReadable
{
	public static final int FORMAT = IMmerge.getLogFormatId("TrXML");
	
	private Session session;
	
	private TrInFolder folder;
	
	private boolean nameOffered = false;
	
	public TrXMLReader(File f, int medium, String userID)
	{
		// ISO-8859-1 maps each byte to the char of equal value. This lets unNumericEntity cast
		// chars back to the original bytes before UTF-8 decoding.
		super(f, medium, userID, "*", "iso-8859-1");
		priority = 1;
	}
	
	/**
	 * Collects lines from a start tag through its stop tag. Non-blank lines before any start tag
	 * also open a session, with unknown dates and an empty owner.
	 */
	public boolean readSession() throws IOException
	{
		MyReader reader = getMyReader();
		
		boolean sessOpen = false;
		String s = reader.readLine();
		StringBuffer sbOrig = new StringBuffer();
		Date date = IMmerge.DATE_UNKNOWN;
		Date endDate = IMmerge.DATE_UNKNOWN;
		String ownerID = "";
		
		while(s != null)
		{
			if(!sessOpen)
			{
				// <session type="start" service="..." time=".." from="...">
				if(s.toLowerCase().startsWith("<session type=\"start\""))
				{
					// time is in Unix seconds, and the long product gives milliseconds, e.g.
					// 1073311380 becomes 1073311380000. A missing time throws
					// NumberFormatException.
					date = new Date(1000 * Long.parseLong(parseAttr(s, "time")));
					ownerID = parseAttr(s, "from");
					sessOpen = true;
					sbOrig.append(s).append(NL);
				}
				else if(s.trim().length() > 0)
				{
					sessOpen = true;
					sbOrig.append(s).append(NL);
				}
			}
			else
			{
				if(s.toLowerCase().startsWith("<session type=\"start\""))
				{
					// A second start tag ends the session without a stop. reset returns to the
					// mark taken before this line, so the next call reads it again. That mark has
					// a 1024 limit, so this relies on the line fitting in it.
					reader.reset();
					sessOpen = false;
					break;
				}
				sbOrig.append(s).append(NL);
				
				if(s.toLowerCase().startsWith("<session type=\"stop\""))
				{
					endDate = new Date(1000 * Long.parseLong(parseAttr(s, "time")));
					sessOpen = false;
					break;
				}
			}
			
			reader.mark(1024);
			s = reader.readLine();
		}
		
		// At end of input with nothing collected, the reader is closed and false is returned. A
		// session still open at end of input is returned with an unknown end date.
		if(s == null && !sessOpen) { empty = true; reader.close(); return false; }
		if(ownerID == "")
		{
			IMmerge.frontEnd.warn(this.toString() + ": No ownerID because out of session:\n" + sbOrig.toString());
		}
		
		session = new Session(sbOrig.toString(), FORMAT, ownerID, date, endDate);
		session.setLazyMsgParser(this);
		
		return true;
	}
	
	public Session getSession()
	{
		return session;
	}
	
	/**
	 * Returns the decoded value of the first name="..." in s, or null if the attribute is absent.
	 * A missing closing quote throws.
	 */
	private String parseAttr(String s, String attrName)
	{
		String val = null;
		
		int startIdx = s.indexOf(attrName + "=\"");
		if(startIdx != -1)
		{
			startIdx += attrName.length() + 2;
			int endIdx = s.indexOf("\"", startIdx);
			val = decode(s.substring(startIdx, endIdx));
		}
		
		return val;
	}
	
	// Message elements look like
	// <message 	from="..." 
	// 				from_display="..." id="..." 
	// 				save="1" 
	// 				service="..." 
	// 				text="..." 
	// 				time="..." to="..." type="outgoingMessage" />
	
	protected Message parseMessage(String s)
	{
		// s is one element, without its closing '>', which the tokenizer removed. Its first
		// whitespace-delimited token is the tag name.
		String type = null, medium = null, to = null, from = null,
				from_display = null, text = null, link = null;
		Date date = null;
		StringTokenizer st = new StringTokenizer(s);
		
		String elem = st.nextToken();
		if(elem.equals("<message") || elem.equals("<status") ||
			elem.equals("<secureim") || elem.equals("<filetransfer") ||
			elem.equals("<audio") || elem.equals("<video"))
		{
			type = parseAttr(s, "type");
			date = new Date(1000*Long.parseLong(parseAttr(s, "time")));
			medium = mediumFolders[med];
			from = parseAttr(s, "from");
			to = parseAttr(s, "to");
		}
		if(elem.equals("<message"))
		{
			from_display = parseAttr(s, "from_display");
			text = parseAttr(s, "text");
			
			// Strip embedded <a href=".."> hyperlink tags and line continuations.
			text = text.replaceAll("<a href=\"[^\"]*\">([^<]*)</a>", "$1").replaceAll("(\r\n|\r|\n) ", "$1");
		}
		// Any type containing "outgoing" marks the message as sent.
		boolean isSend = ((type != null) && (type.indexOf("outgoing") != -1));
		
		if(elem.equals("<message"))
		{
			// Type mapping: "...Message" gives T_MESSAGE, "information_standard" T_INFO,
			// "...Action" T_ACTION. File transfer "...Initialize" gives T_FILE_INIT, and
			// "...Uninitialize" gives T_FILE_SUCCESS, or T_FILE_FAIL when text is set. Anything
			// else returns null.
			if(type.endsWith("Message"))
			{
				Message msg = new Message(Message.T_MESSAGE, date, text, isSend);
				msg.setFromName((from_display == null) ? from : from_display);
				// Offers the sender's display name as the default name for its ID. This happens
				// only for incoming messages whose display name differs from this file's user ID.
				if(!nameOffered && !isSend && from_display != null && from != null && !from_display.equals(userID))
					IMmerge.offerDefaultName(med, from, from_display);
				return msg;
			}
			else if(type.equals("information_standard"))
			{
				return new Message(Message.T_INFO, date, text, isSend);
			}
			else if(type.endsWith("Action"))
			{
				Message msg = new Message(Message.T_ACTION, date, text, isSend);
				msg.setFromName((from_display == null) ? from : from_display);
				return msg;
			}
		}
		else if(elem.equals("<filetransfer"))
		{
			// TrXMLWriter keeps the file name in link and a failure's error in text.
			link = parseAttr(s, "link");
			text = parseAttr(s, "text");
			if(type.endsWith("Initialize"))
			{
				Message msg = new Message(Message.T_FILE_INIT, date, null, isSend);
				msg.setFileName(link);
				return msg;
			}
			else if(type.endsWith("Uninitialize"))
			{
				int mtype = Message.T_FILE_SUCCESS;
				if(text != null)
					mtype = Message.T_FILE_FAIL;
				Message msg = new Message(mtype, date, null, isSend);
				msg.setFileName(link);
				if(text != null)
					msg.setError(text);
				return msg;
			}
		}
		
		return null;
	}
	
	/**
	 * Splitting on CR, LF and '>' gives one token per element, and tokens that parse to null are
	 * dropped. With no messages the result is null, not an empty list, which
	 * TrLogWriter.writeSession treats as nothing to write.
	 */
	public List<Message> parseMessagesFrom(Session session)
	{
		String original = session.getOriginal();
		StringTokenizer st = new StringTokenizer(original, "\r\n>");
		List<Message> messages = new Vector<Message>();
		
		while(st.hasMoreTokens())
		{
			Message msg = parseMessage(st.nextToken());
			if(msg != null)
				messages.add(msg);
		}
		if(messages.size() == 0) messages = null;
		return messages;
	}
	
	/**
	 * Turns %XX escapes into bytes and decodes the bytes as UTF-8 in chunks of up to 256 bytes,
	 * e.g. "caf%C3%A9" gives "café". Other chars are kept as their low byte. A '%' followed by a
	 * non-hex digit is reported and kept literally, and the two chars after it are read again as
	 * plain text. A '%' in the last two positions throws StringIndexOutOfBoundsException.
	 */
	public static String unNumericEntity(String s)
	{
		byte[] bytes = new byte[256];
		StringBuffer out = new StringBuffer();
		
		int j = 0;
		int i = 0;
		try
		{
			while(i < s.length())
			{
				// If we've reached the end of the array, flush it. This is done before each byte,
				// so no path through the loop skips it. A character that the end splits is kept
				// back for the next chunk: a lead byte 11xxxxxx is followed by as many bytes as it
				// has leading ones, less one.
				if(j == bytes.length)
				{
					int k = j - 1;
					while(k > j - 4 && (bytes[k] & 0xC0) == 0x80)
						k--;
					int len = (bytes[k] & 0xE0) == 0xC0 ? 2 : (bytes[k] & 0xF0) == 0xE0 ? 3
							: (bytes[k] & 0xF8) == 0xF0 ? 4 : 1;
					int keep = (k + len > j) ? j - k : 0;
					ByteArrayInputStream byteStream =
						new ByteArrayInputStream(bytes, 0, j - keep);
					InputStreamReader in = new InputStreamReader(byteStream, "utf-8");
					
					int o = in.read();
					while(o != -1)
					{
						out.append((char) o);
						o = in.read();
					}
					
					System.arraycopy(bytes, j - keep, bytes, 0, keep);
					j = keep;
				}
				
				char c = s.charAt(i++);
				if(c != '%')
					bytes[j++] = (byte) c;
				else
				{
					char h1 = s.charAt(i++);
					char h2 = s.charAt(i++);
					byte b;
					if('0' <= h1 && h1 <= '9')
						b = (byte)(h1 - '0');
					else if('A' <= h1 && h1 <= 'F')
						b = (byte)(h1 - 'A' + 10);
					else if('a' <= h1 && h1 <= 'f')
						b = (byte)(h1 - 'a' + 10);
					else
					{
						IMmerge.frontEnd.error("Read invalid entity '" +
								c + h1 + h2 + "', treating as literal.");
						bytes[j++] = (byte) c;
						i -= 2;
						continue;
					}
					// Byte arithmetic wraps but keeps the bit pattern. For "C3", 12*16 = 192 is
					// stored as -64 (0xC0), and adding 3 gives 0xC3.
					b *= 16;
					if('0' <= h2 && h2 <= '9')
						b += (byte)(h2 - '0');
					else if('A' <= h2 && h2 <= 'F')
						b += (byte)(h2 - 'A' + 10);
					else if('a' <= h2 && h2 <= 'f')
						b += (byte)(h2 - 'a' + 10);
					else
					{
						IMmerge.frontEnd.error("Read invalid entity '" +
								c + h1 + h2 + "', treating as literal.");
						bytes[j++] = (byte) c;
						i -= 2;
						continue;
					}
					
					bytes[j++] = b;
				}
			}
			
			// Bytes past j are stale from earlier chunks or zero, so only the first j are decoded.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes, 0, j);
			InputStreamReader in = new InputStreamReader(byteStream, "utf-8");
			int o = in.read();
			while(o != -1 && j > 0)
			{
				out.append((char) o);
				--j;
				o = in.read();
			}
		}
		catch(UnsupportedEncodingException uee)
		{
			IMmerge.frontEnd.error("Couldn't decode - UTF-8 not supported!!");
			throw new RuntimeException("UTF-8 not supported!!");
		}
		catch(IOException ioe)
		{
			IMmerge.frontEnd.error("Couldn't decode the string \"" + s +
					"\" - exception in " + ioe.toString());
			throw new RuntimeException("UTF-8 not supported!!");
		}
		
		return out.toString();
	}
	
	public static String decode(String s)
	{
		// &amp; is replaced last so "&amp;lt;" ends as "&lt;" rather than "<".
		return unNumericEntity(s).replaceAll("&lt;", "<").replaceAll("&amp;", "&");
	}
	
	private static final String[] mediumFolders = TrLogReader.mediumFolders;
	
	/**
	 * Registers one reader per .xml file in the medium's Query and Channel folders, skipping
	 * "-assets.xml" files. A medium with no folder name, or no folder on disk, adds nothing.
	 */
	public static void mapSessReaders(Hashtable<String, Vector<SessionReadable>> userSR,
			File dir, int medium, TrInFolder folder)
	{
		if(medium >= mediumFolders.length || mediumFolders[medium] == null)
			return;
		
		File dirM = new File(dir, mediumFolders[medium]);
		File dirQ = new File(dirM, "Query");
		File dirC = new File(dirM, "Channel");
		
		if(!dirM.isDirectory()) return;
		
		File[][] files = new File[3][];
		{
			files[0] = dirM.listFiles();
			files[1] = (dirQ.isDirectory() ? dirQ.listFiles() : new File[0]);
			files[2] = (dirC.isDirectory() ? dirC.listFiles() : new File[0]);
		}
		
		for(int qd = 1; qd <= 2; qd++)
			for(int k = 0; k < files[qd].length; k++)
		{
			File f = files[qd][k];
			String filename = f.getName();
			
			if(qd != 0 && f.isFile() &&
					filename.endsWith(".xml") &&
					!filename.endsWith("-assets.xml"))
			{
				// Keys are lower-cased file names without ".xml", so users merge
				// case-insensitively, while the reader keeps the original case. For example,
				// "Bob.xml" is key "bob" with user ID "Bob".
				String userCase = filename.substring(0, filename.length() - 4);
				String user = userCase.toLowerCase();
				TrXMLReader xml = new TrXMLReader(f, medium, userCase);
				xml.folder = folder;
				
				if(userSR.containsKey(user))
					userSR.get(user).add(xml);
				else
				{
					Vector<SessionReadable> logs = new Vector<SessionReadable>();
					logs.add(xml);
					userSR.put(user, logs);
				}
			}
		}
	}

	@Override
	protected LogReader clone()
	{
		// Creates a fresh reader on the same file, medium and user ID. The folder and read
		// position are not carried over.
		return new TrXMLReader(getFile(), getMedium(), getUserID());
	}
}
