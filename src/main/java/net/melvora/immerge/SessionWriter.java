package net.melvora.immerge;

import java.io.File;
import java.io.IOException;

public abstract class SessionWriter extends LogWriter {
	protected SessionWriter(File outputDir, String user, String owner) {
		super(outputDir, user, owner);
	}

	protected SessionWriter(File outputDir, String user, String owner, String encoding) {
		super(outputDir, user, owner, encoding);
	}

	/**
	 * Writes one whole Session. Directory, names and optional encoding go to LogWriter.
	 */
	public abstract void writeSession(Session session) throws IOException;
}
