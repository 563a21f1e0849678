package net.melvora.immerge;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ICQLiteInFolder extends LogInFolder {
	private static Plugin<ICQLiteInFolder> plugin = new ICQLiteInPlugin();
	private static List<Option> optionDefs = new Vector<Option>();
	public static Plugin<ICQLiteInFolder> plugin(){
		return plugin;
	}
	Plugin<? extends LogFolder> getPlugin() {
		return plugin;
	}
	
	static {
		// Unlike the ICQHR definition, this one sets a minimum of 0.
		optionDefs.add(new IntOption(Option.Scope.CLASS_INSTANCE, "ownerUIN", "Your ICQ number/UIN *required:").setMin(0));
	}
	
	static class ICQLiteInPlugin extends Plugin<ICQLiteInFolder> {
		public ICQLiteInFolder newInstance(File dir) {
			return new ICQLiteInFolder(dir); 
		}
		public List<Option> getOptionDefs() {
			return optionDefs;
		}
		public String getCLIToken() {
			return "icql";
		}
		public String getName() {
			return "ICQLite";
		}
		public String getShortName() {
			return "ICQLite";
		}
		public int getType() {
			return T_INPUT;
		}
	}
	
	public List<Option> getOptionDefs() {
		return optionDefs;
	}
	public void setOptions(Map<String,Object> options) {
		// A missing ownerUIN becomes 0, and the map is then passed on to LogInFolder.
		this.ownerUIN = options.get("ownerUIN") != null ? (Integer)options.get("ownerUIN") : 0;
		super.setOptions(options);
	}
	
	public ICQLiteInFolder (File dir) {
		super(dir);
	}

	@Deprecated public void mapSessReaders (Hashtable<String,Vector<SessionReadable>> userSR, int med) {
		ICQLiteReader.mapSessReaders(userSR, dir, med, this);
	}
	@Deprecated public void mapMsgReaders (Hashtable<String,Vector<MessageReadable>> userMR, int med) {
		// do nothing, handled by Sess as LiteLogs contains sessions
	}
	@Deprecated public void options(boolean useFrontEndOnly) {
		String question = "Your ICQ number/UIN *required: ";
		int def = ownerUIN;
		// Falls back to the UIN shared in IMmerge.ownerIDs[IMmerge.M_ICQ]; a non-numeric stored
		// value throws NumberFormatException.
		if (def == 0 && IMmerge.ownerIDs[IMmerge.M_ICQ] != null) {
			def = Integer.parseInt(IMmerge.ownerIDs[IMmerge.M_ICQ]);
		}
		if (def != 0) {
			ownerUIN = IMmerge.frontEnd.askInt(question, def);
		} else {
			ownerUIN = IMmerge.frontEnd.askInt(question);
		}
		// Shares the answer so the ICQ folder types default to the same UIN.
		IMmerge.ownerIDs[IMmerge.M_ICQ] = ownerUIN + "";
		// Kept in the options too, so the answer is saved and restored with them.
		getOptions().put("ownerUIN", ownerUIN);
	}

	public List<ICQLiteReader> createSessReaders(int med) {
		List<ICQLiteReader> logs = new Vector<ICQLiteReader>();
		if (! dir.isDirectory()) {
			// TODO: error message
			return logs;
		}
		// Only ICQ is read.
		if (med != IMmerge.M_ICQ) return logs;
		// we have root folder, get all the folders from it that represent users
		File[] subDirs = dir.listFiles();
		for (int k=0; k<subDirs.length; ++k) {
			File subDir = subDirs[k];
			// only directories
			if (! subDir.isDirectory()) continue;
			String userCase = subDir.getName();
			// get all files from user folder
			File[] files = subDir.listFiles();
			for (int m=0; m<files.length; ++m) {
				File file = files[m];
				String filename = file.getName();
				// only .xml files
				if (! (file.isFile() && filename.endsWith(".xml"))) continue;
				// create a reader object for the log
				ICQLiteReader log = new ICQLiteReader(file, userCase, ownerUIN + "");
				logs.add(log);
			}
		}
		return logs;
	}
	public List<ICQLiteReader> createMsgReaders(int med) {
		// An unknown medium fails the medium check, so this always returns an empty list; logs
		// are read as sessions instead.
		return createSessReaders(IMmerge.M_UNKNOWN);
	}

	int ownerUIN;

	@Override
	public String getAbbrev() {
		return "ICQLite4";
	}

	boolean usesOwnerSeparation() {
		return true;
	}
}
