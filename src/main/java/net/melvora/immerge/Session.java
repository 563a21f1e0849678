package net.melvora.immerge;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/** A class that represents a single conversation between two people (though by
 * convention, assums that one of the users is the 'owner' of the Session).
 * 
 * One Session will contain many instances of the Message class, each
 * representing a single message in the Session.
 * 
 */
public class Session {
	
	private Date date;
	private Date endDate;
	private String ownerID;
	private String userNick;
	
	private List<Message> messageList;
	
	private String original;
	private SessionReadable originalReader;
	private int format;
	private boolean isGroupChat;
	
	private TimeZone timeZone;
	
	/** Return the date for the Session, which may be the start date.
	 * 
	 * @see LogFactory
	 * 
	 * @return date of the Session, may be start date.
	 */
	public Date getDate() {
		return date;
	}
	
	/**
	 * An explicit end date wins; otherwise the last message's date is used, else the start date.
	 * The getMessages call may trigger the lazy parse.
	 */
	public Date getEndDate() {
		if (endDate != null) return endDate;
		if (getMessages() != null && !messageList.isEmpty()) {
			return messageList.get(messageList.size()-1).getDate();
		} else {
			return date;
		}
	}
	
	public String getUserNick() {
		return userNick;
	}
	
	public String getOwnerID() {
		return ownerID;
	}
	
	/**
	 * Reads the field directly and does not trigger lazy parsing, so call getMessages first for
	 * lazily loaded sessions.
	 */
	public Iterator<Message> iterator() {
		return messageList.iterator();
	}
	
	/**
	 * Messages are parsed on first access when a lazy parser is set. If the parser returns null,
	 * the field stays null and the next call parses again.
	 */
	public List<Message> getMessages() {
		if (messageList == null && originalReader != null) {
			setMessages(originalReader.parseMessagesFrom(this));
		}
		return messageList;
	}
	
	/** This is the integer id corresponding to the log's actual format.
	 * 
	 * @return the format (id) of the original file
	 */
	public int getOriginalFormat() {
		return format;
	}
	
	public String getOriginal() {
		return original;
	}
	
	public boolean isGroupChat() {
		return isGroupChat;
	}
	
	public void setOriginal(String original, int fmt) {
		this.original = original;
		this.format   = fmt;
	}
	
	/**
	 * userNick is inferred only if still unset: from the sender of the first received message, or
	 * from the recipient of a sent message, whichever comes first.
	 */
	public void setMessages(List<Message> messages) {
		messageList = messages;
		if (messageList != null && userNick == null) {
			for (Message msg : messageList) {
				if (!msg.isSend()) {
					userNick = msg.getFromName(); break;
				} else if (msg.getToName() != null) {
					userNick = msg.getToName(); break;
				}
			}
		}
	}
	
	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}
	
	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}
	
	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}
	
	void setLazyMsgParser(SessionReadable parser) {
		this.originalReader = parser;
	}
	
	public void setTimeZone(TimeZone useTimeZone) {
		this.timeZone = useTimeZone;
	}
	
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * The asserts run only with -ea. An empty list otherwise fails at get(0). Start and end come
	 * from the first and last messages, so the list is expected in time order.
	 */
	public Session(List<Message> messages, String ownerID) {
		assert messages.size() > 0;
		assert (ownerID != null);

		this.ownerID  = ownerID;
		Message first = messages.get(0);
		this.date     = first.getDate();
		endDate = messages.get(messages.size()-1).getDate();
		this.setMessages(messages);
		
	}

	/**
	 * No messages are loaded here. endDate may be null, in which case getEndDate falls back.
	 */
	public Session(String orig, int format, String ownerID, Date initDate, Date endDate) {
		if (initDate == null) {
			throw new NullPointerException("date must be non-null in new Session() constructor. Pass in last known date, or DATE_UNKNOWN if no previous date known.");
		} else if (ownerID == null) {
			throw new NullPointerException("ownerID must be non-null in new Session() constructor. Pass in empty string if ownerID unknown.");
		}

		this.original   = orig;
		this.format  	= format;
		this.ownerID 	= ownerID;
		this.date    	= initDate;
		this.endDate    = endDate;
	}


}
