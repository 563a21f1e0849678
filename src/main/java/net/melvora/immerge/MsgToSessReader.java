package net.melvora.immerge;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Turns any message reader into a session reader by grouping consecutive messages by time, keeping
 * one lookahead message in msg2 between readSession calls.
 */
public abstract class MsgToSessReader extends LogReader implements MessageReadable,
		SessionReadable {
	private Message msg2;
	private Session sess;

	protected MsgToSessReader(File file, int medium, String userID, String ownerID) {
		super(file, medium, userID, ownerID);
	}
	protected MsgToSessReader(File file, int medium, String userID, String ownerID,
				String charset) {
		super(file, medium, userID, ownerID, charset);
	}

	public abstract boolean readMessage() throws IOException;

	public abstract Message getMessage();

	/* Default implementation of readSession().
	 * If there is anything weird about how your message reader works,
	 * override readSession().
	 */
	@Override
	public boolean readSession() throws IOException {
		Message msg;
		if (msg2 == null) {
			boolean read = readMessage();
			if (!read) {
				empty = true;
				sess = null;
				return false;
			}
			msg = getMessage();
		} else {
			msg = msg2;
			msg2 = null;
		}

		Date date = msg.getDate();

		Vector<Message> mList = new Vector<Message>();
		mList.add(msg);

		boolean hasMsg = readMessage();
		while (hasMsg) {
			msg = getMessage();
			// a session spans at most one day from its first message
			if (msg.getDate().getTime() >= date.getTime()+86400000L) {
				msg2 = msg;
				break;
			}
			mList.add(msg);
			hasMsg = readMessage();
		}

		// getSession returns this session until the next call replaces it or an empty read sets it
		// to null.
		sess = new Session(mList, yourID);
		return true;
	}

	@Override
	public Session getSession() {
		return sess;
	}
}
