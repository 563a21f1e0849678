package net.melvora.immerge;

import java.io.File;

/**
 * Base for writers that emit a log one Message at a time, passing file, IDs and optional charset
 * to LogWriter.
 */
public abstract class MessageWriter extends LogWriter {

	protected MessageWriter(File fileHandle, String userID, String ownerID) {
		super(fileHandle, userID, ownerID);
	}
	protected MessageWriter(File logToWrite, String buddyID,
			String ownerID, String charset) {
		super(logToWrite, buddyID, ownerID, charset);
	}

	public abstract void writeMessage(Message m);
}
