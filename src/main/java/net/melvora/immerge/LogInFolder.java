package net.melvora.immerge;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base for input folders. Subclasses supply the readers of their logs for a given medium.
 */
public abstract class LogInFolder extends LogFolder {

	protected LogInFolder(File dir) {
		super(dir);
	}

	/**
	 * Adds a reader for each session log of the medium to the list of its user (lower case).
	 */
	public abstract void mapSessReaders(Hashtable<String,Vector<SessionReadable>> userSR, int med);

	/**
	 * Adds a reader for each message log of the medium to the list of its user.
	 */
	public abstract void mapMsgReaders(Hashtable<String,Vector<MessageReadable>> userMR, int med);

	/**
	 * Returns new readers for every session log of the medium, used by the multipass merge.
	 */
	public abstract List<? extends SessionReadable> createSessReaders(int med);
}
