/*
 * Holds one chat event: type, date, text, direction, names and file name, plus the raw log text
 * and the id of the format it came from. The first constructor checks the type against the defined
 * range, and the second builds an unconverted message that holds only original text; both reject a
 * null date. Setters fill the other fields after construction, as MSNReader does.
 */
package net.melvora.immerge;

import java.util.Date;

public class Message {
	private static final int NUM_TYPES = 8;
	public static final int T_MESSAGE = 1;
	public static final int T_INFO = 2;
	public static final int T_CHAT_JOIN = 3;
	public static final int T_CHAT_LEAVE = 4;
	public static final int T_FILE_INIT = 5;
	public static final int T_FILE_SUCCESS = 6;
	public static final int T_FILE_FAIL = 7;
	/**
	 * T_ACTION shares NUM_TYPES, so 8 is the highest regular type the constructor accepts.
	 */
	public static final int T_ACTION = NUM_TYPES;

	/**
	 * Lies outside 1 to NUM_TYPES and is accepted by the constructor as a separate case.
	 */
	public static final int T_NO_CONVERT = 99;

	/**
	 * All T_TR_ constants equal -1, a value the first constructor rejects.
	 */
	public static final int T_TR_SECUREIM = -1;
	public static final int T_TR_AUDIO = -1;
	public static final int T_TR_VIDEO = -1;
	public static final int T_TR_STATUS = -1;
	public static final int T_TR_FILETRANSFER = -1;

	private int type;
	private Date date;
	private String text;
	private String fileName;
	private String fromName, toName;
	private boolean isSend;
	private String original;
	private int format;
	private boolean isGroupChat;
	/**
	 * Set only through setError; neither constructor assigns it.
	 */
	private String error;

	/* Accessors *********************************************************************************/
	public int getType() { return type; }
	public Date getDate() { return date; }
	public String getText() { return text; }
	public boolean isSend() { return isSend; }
	public String getFileName() { return fileName; }
	public String getFromName() { return fromName; }
	public String getToName() { return toName; }
	public boolean isGroupChat() { return isGroupChat; }

	public String getOriginal() { return original; }
	public int getOriginalFormat() { return format; }
	public String getError() { return error; }

	/* Members and methods for message conversion *************************************************/
	public void setText(String text) { this.text = text; }
	public void setFileName(String name) { this.fileName = name; }
	public void setFromName(String name) { this.fromName = name; }
	public void setToName(String name) { this.toName = name; }
	public void setOriginal(String original, int format) {
		this.original = original;
		this.format = format;
	}
	public void setGroupChat(boolean b) { isGroupChat = b; }
	public void setError(String err) { error = err; }

	/* Constructors ******************************************************************************/
	public Message(int type, Date date, String contents, boolean isSend) {
		this.type = type;
		this.date = date;
		this.text = contents;
		this.isSend = isSend;

		if (date == null)
			throw new IllegalArgumentException(
					"Message date must not be null. Program author error.");
		// Example: types 0 and 9 throw, while 1 to 8 and 99 pass.
		if (type != T_NO_CONVERT && (1 > type || type > NUM_TYPES))
			throw new IllegalArgumentException("Message type = " + type + " is not defined."); //Program author error
	}

	/* Unconverted message that only keeps the original log text */
	public Message(String original, int format, Date date) {
		// The type is fixed, so no range check is needed; text stays null and isSend false.
		this.type = T_NO_CONVERT;

		this.original = original;
		this.format = format;

		this.date = date;

		if (date == null)
			throw new IllegalArgumentException(
					"Message date must not be null. Program author error.");
	}
}
