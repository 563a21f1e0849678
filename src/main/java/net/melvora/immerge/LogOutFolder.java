package net.melvora.immerge;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for output folders. Subclasses supply the writers for a given medium, user ID and owner ID.
 */
public abstract class LogOutFolder extends LogFolder {

	public LogOutFolder(File dir) {
		super(dir);
	}
	
	public abstract void mapSessWriters(Hashtable<String,Vector<SessionWriter>> userSW, int med);

	/** 
	 * Whether a user ID is needed. Defaults to true.
	 */
	boolean requiresUserID() { return true; }
	
	/** 
	 * Whether display names are needed for the medium.
	 * Default false.
	 */
	boolean requiresDisplayNames(int medium) { return false; }
	
	abstract boolean usesSessFormat();

	/**
	 * Returns the writer for one conversation, identified by medium, owner ID and user ID, or null
	 * if none can be made.
	 */
	abstract SessionWriter getSessWriter(int med, String ownerID, String userID);

}
