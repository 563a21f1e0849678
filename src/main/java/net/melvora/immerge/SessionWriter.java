package net.melvora.immerge;

import java.io.File;
import java.io.IOException;

public abstract class SessionWriter extends LogWriter {
	protected SessionWriter(File file, String user, String owner) {
		super(file, user, owner);
	}

	protected SessionWriter(File file, String user, String owner, String encoding) {
		super(file, user, owner, encoding);
	}

	/**
	 * Writes one whole Session. The file, names and optional encoding go to LogWriter.
	 */
	public abstract void writeSession(Session session) throws IOException;
}
