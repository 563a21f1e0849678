/*
 * Input plugin for a folder of chat logs. The static initializer builds a time-zone choice list
 * from the JVM's zone ids, registers it as the "tz" option and seeds the plugin's options with the
 * default zone's key. setOptions turns the chosen key into a TimeZone for sessDateFormat.
 * createSessReaders walks one medium's folder plus its Query and Channel subfolders, making a
 * TrLogReader per .log file and a TrXMLReader per .xml file in the subfolders.
 */
package net.melvora.immerge;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

public class TrInFolder extends LogInFolder {

	private static Plugin<TrInFolder> plugin = new TrInPlugin();
	private static List<Option> optionDefs = new Vector<Option>();

	private static String[] timeZoneIDs = TimeZone.getAvailableIDs();
	private static List<TimeZone> timeZones = new Vector<TimeZone>();
	/**
	 * One "UTC+h:mm id" label per zone in offset order, leaving out Etc/ and SystemV/ ids.
	 */
	private static List<String> sortedZones = new Vector<String>();

	/**
	 * Parallel lists: entry i of uniqTZNames labels the key at entry i of uniqTZKeys, and each key
	 * stands for one group of zones with identical rules.
	 */
	private static List<String> uniqTZNames = new Vector<String>();
	private static List<String> uniqTZKeys = new Vector<String>();

	/**
	 * Index of the JVM default id in the sorted timeZoneIDs; it stays 0 if that id is not in the
	 * array.
	 */
	private static int DEFAULT_TIMEZONE;
	private static String DEF_TZ_KEY;

	TimeZone timeZone;
	public static SimpleDateFormat sessDateFormatTZ;


	public static Plugin<TrInFolder> plugin() {
		return plugin;
	}

	@Override
	Plugin<? extends LogFolder> getPlugin() {
		return plugin;
	}

	static class TrInPlugin extends Plugin<TrInFolder> {
		@Override
		public TrInFolder newInstance(File dir) {
			return new TrInFolder(dir);
		}

		@Override
		public List<Option> getOptionDefs() {
			return optionDefs;
		}

		@Override
		public String getCLIToken() {
			return "tr";
		}

		@Override
		public String getCLITokenAlt() {
			return "logs";
		}

		@Override
		public String getName() {
			return "Trillian";
		}

		@Override
		public String getShortName() {
			return "Trillian";
		}

		@Override
		public int getType() {
			return T_INPUT;
		}
	}


	static {
		// Sorting comes first so that DEFAULT_TIMEZONE indexes the sorted array.
		Arrays.sort(timeZoneIDs);

		for (int i = 0; i < timeZoneIDs.length; i++) {
			if (timeZoneIDs[i].equals(TimeZone.getDefault().getID())) {
				TrInFolder.DEFAULT_TIMEZONE = i;
				break;
			}
		}
		for (String id : timeZoneIDs) {
			timeZones.add(TimeZone.getTimeZone(id));
		}
		// Orders by raw offset, west to east, and breaks ties by id so the order is fixed.
		Collections.sort(timeZones, new Comparator<TimeZone>() {		
			@Override
			public int compare(TimeZone tz1, TimeZone tz2) {
				int diff = tz1.getRawOffset()-tz2.getRawOffset();
				return (diff != 0) ? diff : tz1.getID().compareTo(tz2.getID());
			}
		});

		for (int i = 0; i < timeZones.size(); i++) {
			TimeZone tz = timeZones.get(i);
			if (tz.getID().startsWith("Etc/") || tz.getID().startsWith("SystemV/")) continue;

			// Hours truncate toward zero and minutes use the absolute value, so a raw offset of
			// -12600000 ms gives hrs -3 and mins 30, labelled "UTC-3:30". An offset of 0 gives
			// "UTC+0:00".
			int hrs		= tz.getRawOffset()/1000/60/60;
			int mins   	= Math.abs(tz.getRawOffset())/1000/60 % 60;
			String offset = (hrs < 0) ? ""+hrs : "+"+hrs;
			offset += ":" + ((mins > 9) ? ""+mins : (mins > 0) ?  "0"+mins : "00");
			sortedZones.add("UTC"+offset+" "+tz.getID());
		}

		// group zones with identical rules under the first zone id seen
		for (TimeZone tz : timeZones) {
			String id = tz.getID();
			if (tz.getID().startsWith("Etc/") || tz.getID().startsWith("SystemV/")) continue;

			TimeZone tz2 = null;
			int index = -1;
			
			// Linear scan for the first existing key whose zone has the same rules, meaning the
			// same raw offset and daylight-saving rules, whatever its id.
			for (int i = 0; i < uniqTZKeys.size(); i++) {
				String id2 = uniqTZKeys.get(i);
				TimeZone tz3 = TimeZone.getTimeZone(id2);
				if (!tz.hasSameRules(tz3)) continue;
				tz2 = tz3; index = i;
				break;
			}

			// No earlier group shares these rules, so this zone opens a new group with its own id
			// as key.
			if (tz2 == null) {
				// If the JVM default zone falls in this group, the group key becomes DEF_TZ_KEY.
				// Rules are compared, since the default zone may be a skipped Etc/ alias. If no zone
				// matches, the default zone is added on its own below.
				if (TimeZone.getDefault().hasSameRules(tz)) {		
					TrInFolder.DEF_TZ_KEY = tz.getID();
				}
				int hrs		= tz.getRawOffset()/1000/60/60;
				int mins   	= Math.abs(tz.getRawOffset())/1000/60 % 60;
				String offset = (hrs < 0) ? ""+hrs : "+"+hrs;
				offset += ":" + ((mins > 9) ? ""+mins : (mins > 0) ?  "0"+mins : "00");
				uniqTZNames.add("UTC"+offset+" "+id);
				uniqTZKeys.add(id);
			} else {
				// The id is appended to the group's label, and the key stays the first id. Equal
				// rules mean equal raw offsets, so a group's ids arrive in alphabetical order and
				// the key is the alphabetically first one.
				uniqTZNames.set(index, uniqTZNames.get(index)+", "+id);
				
				if (TimeZone.getDefault().equals(tz)) {	
					TrInFolder.DEF_TZ_KEY = uniqTZKeys.get(index);
				}
			}
			
		}
		
		// A default zone that shares its rules with no listed zone, such as the custom offset
		// GMT+05:17, is offered as a choice of its own, so the default key is never null.
		if (DEF_TZ_KEY == null) {
			DEF_TZ_KEY = TimeZone.getDefault().getID();
			uniqTZNames.add(DEF_TZ_KEY);
			uniqTZKeys.add(DEF_TZ_KEY);
		}

		// Labels and keys go in as arrays in the same order, so each shown label maps to its key.
		optionDefs.add(new ChoiceOption(Option.Scope.CLASS_INSTANCE, "tz", 
				"Timezone (.LOG files)", 
				uniqTZNames.toArray(new String[]{}), 
				uniqTZKeys.toArray(new String[]{})));
		// The default key is stored under "tz" so that the option has a value before the user
		// picks one.
		Map<String, Object> options = plugin.getOptions();
		options.put("tz", DEF_TZ_KEY);
		plugin.setOptions(options);

		sessDateFormatTZ = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US); 
	}





	/**
	 * Instance formats, so each folder's sessDateFormat carries the zone that setOptions gives it.
	 */
	public SimpleDateFormat sessDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
	public SimpleDateFormat sdfTTime12 = new SimpleDateFormat("[hh:mm a]", Locale.US);
	public SimpleDateFormat sdfTTime24 = new SimpleDateFormat("[HH:mm]", Locale.US);
	public SimpleDateFormat sdfTTime12s= new SimpleDateFormat("[hh:mm:ss a]", Locale.US);
	public SimpleDateFormat sdfTTime24s= new SimpleDateFormat("[HH:mm:ss]", Locale.US);

	public TrInFolder(File logDir) {
		super(logDir);
	}

	public void options(boolean switched){
	}

	
	@Override
	public List<Option> getOptionDefs() {
		return optionDefs;
	}


	@Override
	public void setOptions(Map<String,Object> options) {
		Object value = options.get("tz");
		// A missing "tz" entry falls back to DEF_TZ_KEY. A value that is not a String throws
		// ClassCastException, and an unknown id gives GMT from TimeZone.getTimeZone.
		String tzid = (value != null) ? (String) value : TrInFolder.DEF_TZ_KEY;
		timeZone = TimeZone.getTimeZone(tzid);
		sessDateFormat.setTimeZone(timeZone);

		super.setOptions(options);
	}


	@Override
	public String getAbbrev() {
		return "Trillian";
	}

	
	@Override
	public void mapSessReaders(Hashtable<String, Vector<SessionReadable>> userSR, int med) {
		TrLogReader.mapSessReaders(userSR, dir, med, this);
		TrXMLReader.mapSessReaders(userSR, dir, med, this);

	}
	
	@Override
	public void mapMsgReaders(Hashtable<String, Vector<MessageReadable>> userMR, int med) {
    }

	@Override
	public List<? extends SessionReadable> createSessReaders(int med) {
		List<SessionReadable> logs = new Vector<SessionReadable>();
		
		// An index past mediumFolders, or a null entry, means this medium has no folder, so the
		// list is empty.
		if (med >= TrLogReader.mediumFolders.length || TrLogReader.mediumFolders[med] == null) return logs;
		File dirM = new File(dir, TrLogReader.mediumFolders[med]);
		File dirQ = new File(dirM, "Query");
		File dirC = new File(dirM, "Channel");
		if (!dirM.isDirectory()) return logs;

		File[][] files = new File[3][];
		files[0] = dirM.listFiles();
		// Missing Query or Channel folders become empty arrays, so the loop below needs no null
		// checks.
		files[1] = dirQ.isDirectory() ? dirQ.listFiles() : new File[0];
		files[2] = dirC.isDirectory() ? dirC.listFiles() : new File[0];

		String filename, userCase;
		File f;
		// qd 0 is the medium folder, 1 its Query subfolder and 2 its Channel subfolder.
		for (int qd = 0; qd <= 2; qd++ ) {
			for (int k = 0; k < files[qd].length; k++) {
				f = files[qd][k];

				filename = f.getName();
				if (f.isFile() && filename.endsWith(".log")) {
					// Dropping the four characters of ".log" turns "friend.log" into the user name
					// "friend".
					userCase = filename.substring(0, filename.length()-4);				
					TrLogReader lg = new TrLogReader(f, med, userCase);											
					lg.folder = this;
					logs.add(lg);
				}				
				// XML logs are taken only from the Query and Channel subfolders, and files ending
				// "-assets.xml" are skipped.
				if (qd != 0 && f.isFile() && filename.endsWith(".xml") && !filename.endsWith("-assets.xml")) {
					userCase = filename.substring(0, filename.length()-4);
					TrXMLReader xml = new TrXMLReader(f, med, userCase);
					logs.add(xml);
				}

			}
		}

		return logs;
	}
	
	
	@Override
	boolean usesOwnerSeparation() {
		return false;
	}

}
