package net.melvora.immerge;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ICQHRInFolder extends LogInFolder {
	private static Plugin<ICQHRInFolder> plugin = new ICQHRInPlugin();
	private static List<Option> optionDefs = new Vector<Option>();
	public static Plugin<ICQHRInFolder> plugin(){
		return plugin;
	}
	Plugin<? extends LogFolder> getPlugin() {
		return plugin;
	}

	
	private static class ICQHRInPlugin extends Plugin<ICQHRInFolder> {
		public List<Option> getOptionDefs() {
			return optionDefs;
		}
		public ICQHRInFolder newInstance(File dir) {
			return new ICQHRInFolder(dir); 
		}
		public String getCLIToken() {
			return "icqh";
		}
		public String getName() {
			return "ICQ History Reader";
		}
		public String getShortName() {
			return "ICQHR";
		}
		public int getType() {
			return T_INPUT;
		}
	}
	
	public ICQHRInFolder (File dir) {
		super(dir);
	}

	public void mapSessReaders (Hashtable<String,Vector<SessionReadable>> userSR, int med) {
		ICQHRReader.mapSessReaders(userSR, dir, med, this);
	}
	public void mapMsgReaders (Hashtable<String,Vector<MessageReadable>> userMR, int med) {
		// do nothing, handled by Sess as ICQHR contains sessions
	}
	public List<ICQHRReader> createSessReaders(int med) {
		List<ICQHRReader> logs = new Vector<ICQHRReader>();
		if (! dir.isDirectory()) {
			IMmerge.frontEnd.error(this + " is not a folder");
			return logs;
		}
		// Only ICQ is read; any other medium gives an empty list.
		if (med != IMmerge.M_ICQ) return logs;
		// we have a folder of logs, make sure it matches format
		File[] files = dir.listFiles();
		for (int k=0; k<files.length; ++k) {
			String filename = files[k].getName();
			if (files[k].isFile() && filename.endsWith(".html")) {
				// we have a log, now check the other user
				String userCase = filename.substring(0,filename.length()-5);
				try {
					// create a reader object for the log
					ICQHRReader log = new ICQHRReader(files[k], userCase, Integer.toString(ownerUIN));
					// get user info
					log.setupUser();
					// The log is added even when setupUser marked it empty.
					logs.add(log);
				} catch (IOException e) {
					IMmerge.frontEnd.error("Could not open \"" + filename + "\": " + e.getMessage());
				}
			}
		}
		return logs;
	}
	public List<ICQHRReader> createMsgReaders(int med) {
		return createSessReaders(med);
	}
	public void options (boolean useFrontEndOnly) {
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
		// Stores the answer back so the ICQ folder types default to the same UIN.
		IMmerge.ownerIDs[IMmerge.M_ICQ] = ownerUIN + "";
		// Kept in the options too, so the answer is saved and restored with them.
		options.put("ownerUIN", ownerUIN);
	}
	
	int ownerUIN;
	

	static {
		optionDefs.add(new IntOption(Option.Scope.CLASS_INSTANCE, "ownerUIN", "Your ICQ number/UIN *required:"));
	}
	private Map<String,Object> options = new HashMap<String,Object>();
	public static List<Option> defineOptions() {
		return optionDefs;
	}
	public List<Option> getOptionDefs() {
		return optionDefs;
	}
	public Map<String,Object> getOptions() {
		return options;
	}
	public void setOptions(Map<String,Object> options) {
		// A missing ownerUIN resets it to 0, and a non-Integer value throws ClassCastException.
		this.ownerUIN = options.get("ownerUIN") != null ? (Integer)options.get("ownerUIN") : 0;
		this.options = options;
	}
	public String getAbbrev() {
		return "ICQHR";
	}

	boolean usesOwnerSeparation() {
		return true;
	}
}
