/*
 * Configures and creates the Trillian output. A shared plugin holds the options, and each folder
 * turns them into a message timestamp format, the Query/Channel layout choice and the session date
 * zone choice. mapSessWriters asks for the owner ID once per medium when owners are split, then
 * registers a plain log writer and an XML writer for every user; getSessWriter builds a single
 * plain log writer on demand. Writers read this folder's fields directly, and msgDateFormat stays
 * null until setOptions runs.
 */
package net.melvora.immerge;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TrOutFolder extends LogOutFolder
{
	/**
	 * A single plugin instance is shared by every TrOutFolder, so options stored on it apply to
	 * all folders.
	 */
	private static Plugin<? extends LogFolder> plugin = new TrOutPlugin();
	public static Plugin<? extends LogFolder> plugin()
	{
		return plugin;
	}
	
	private static List<Option> optionDefs = new Vector<Option>();
	
	/**
	 * This block runs after plugin and optionDefs are initialized, because static initializers
	 * execute in text order. setOptions here goes through TrOutPlugin, which rewrites
	 * dispTimeFormat to match dispTime; the default choice 2 therefore stores "[%h:%m]".
	 */
	static
	{
		optionDefs.add(new ChoiceOption(Option.Scope.CLASS_INSTANCE, "dispTime",
						"Display timestamp on messages?",
						new String[]{"No", "Yes [11:59 PM]", "Yes [23:59]", "Custom"}));
		optionDefs.add(new StrOption(Option.Scope.CLASS_INSTANCE, "dispTimeFormat",
						"Custom timestamp format")
						.setHint("Same notation as in Trillian Preferences -> " +
								"Chat -> Timestamp format"));
		optionDefs.add(new BoolOption(Option.Scope.CLASS_INSTANCE, "useQuery",
						"Should be Output plain logs to a \"Query\" or \"Channel\" " +
						"folder like Trillian 3 or later?"));
		optionDefs.add(new BoolOption(Option.Scope.CLASS_INSTANCE, "noTZ",
				"Do not put timezone in session timestamps (not recommended)"));
		
		Map<String,Object> options = plugin.getOptions();
		options.put("dispTime", 2);
		options.put("dispTimeFormat", "[%h:%m]");
		options.put("useQuery", true);
		options.put("noTZ", false);
		plugin.setOptions(options);
	}
	
	/**
	 * Creates folders for a directory and names this output type, with the CLI tokens "tr" and
	 * "logs".
	 */
	static class TrOutPlugin extends Plugin<TrOutFolder>
	{
		public TrOutFolder newInstance(File dir)
		{
			return new TrOutFolder(dir);
		}
		
		public List<Option> getOptionDefs()
		{
			return optionDefs;
		}
		
		public String getCLIToken()
		{
			return "tr";
		}
		public String getCLITokenAlt()
		{
			return "logs";
		}
		public String getName()
		{
			return "Trillian";
		}
		public String getShortName()
		{
			return "Trillian";
		}
		public int getType()
		{
			return T_OUTPUT;
		}
		/**
		 * Normalizes the same two keys as the folder's setOptions but builds no date format. A
		 * missing dispTime counts as 0.
		 */
		public void setOptions(Map<String,Object> options)
		{
			Object value = options.get("dispTime");
			int choice = value != null ? ((Integer) value).intValue() : 0;
			String timestampFormat = mergeTS(choice, (String) options.get("dispTimeFormat"));
			options.put("dispTime", choice);
			options.put("dispTimeFormat", timestampFormat);
			
			super.setOptions(options);
		}
	}
	
	public TrOutFolder(File dir)
	{
		super(dir);
		
		// Every new folder fills in the shared plugin options that are missing with these
		// defaults, and keeps the ones already set.
		Map<String,Object> options = plugin.getOptions();
		options.putIfAbsent("dispTime", 2);
		options.putIfAbsent("dispTimeFormat", "[%h:%m]");
		options.putIfAbsent("useQuery", true);
		options.putIfAbsent("noTZ", false);
		plugin.setOptions(options);
	}
	
	Plugin<? extends LogFolder> getPlugin()
	{
		return plugin;
	}
	
	/**
	 * Runs interactive setup. When owners are not split, every stored owner ID is cleared, so
	 * writers are created with null owners.
	 */
	public void options(boolean useFrontEndOnly)
	{
		useQuery = IMmerge.frontEnd.confirm("Should the logs be output to a " +
				"\"Query\" or \"Channel\" folder like Trillian 3? ");
		splitOwner = IMmerge.frontEnd.confirm("Separate by owner/identity? " +
				"[default = no]");
		if(splitOwner)
			IMmerge.frontEnd.message("You will be prompted for the owner ID for " +
					"each medium in this output folder.");
		else
		{
			for(int i = 0; i < ownerIDs.length; i++)
				ownerIDs[i] = null;
		}
	}
	
	public List<Option> getOptionDefs()
	{
		return optionDefs;
	}
	
	/**
	 * Turns the option map into folder state. For example, dispTime 1 replaces any custom text
	 * with "[%H:%m %a]", and TrLogReader.translateDateFormat turns that pattern into the
	 * SimpleDateFormat shared by every writer of this folder.
	 */
	public void setOptions(Map<String,Object> options)
	{
		Object value = options.get("dispTime");
		int choice = value != null ? ((Integer) value).intValue() : 0;
		String timestampFormat = mergeTS(choice, (String) options.get("dispTimeFormat"));
		options.put("dispTime", choice);
		options.put("dispTimeFormat", timestampFormat);
		
		try
		{
			msgDateFormat = TrLogReader.translateDateFormat(timestampFormat);
		}
		catch(IllegalArgumentException iae)
		{
			// With a bad pattern, the empty format makes every message timestamp empty, so log
			// lines start with the sender name.
			choice = 0;
			msgDateFormat = new SimpleDateFormat("");
			IMmerge.frontEnd.error("Failed to convert DateFormat. " +
					iae.toString());
		}
		
		value = options.get("useQuery");
		// Absent values default to Query folders and zone-qualified session dates; useTZLog is the
		// inverse of noTZ.
		useQuery = value != null ? ((Boolean) value).booleanValue() : true;
		
		value = options.get("noTZ");
		useTZLog = value != null ? !((Boolean) value).booleanValue() : true;
		
		super.setOptions(options);
	}
	
	/**
	 * Indexed by medium number.
	 */
	String[] ownerIDs = new String[IMmerge.NUM_MEDIUM];
	/**
	 * Filled and read by the format methods of TrLogWriter and TrXMLWriter and shared by all
	 * writers of this folder, one entry for each medium, indexed like ownerIDs.
	 */
	boolean[] askedForOwnerNick = new boolean[IMmerge.NUM_MEDIUM];
	String[] savedOwnerNick = new String[IMmerge.NUM_MEDIUM];
	
	boolean useTZLog;
	
	/**
	 * The same instance is passed by reference to each writer this folder creates.
	 */
	SimpleDateFormat msgDateFormat;
	boolean useQuery;
	boolean splitOwner;
	
	public void mapSessWriters(Hashtable<String, Vector<SessionWriter>> userSW, int med)
	{
		// The answer is kept in ownerIDs, so the prompt appears at most once per medium.
		// TrLogWriter.writeSession then drops sessions of other owners.
		if(splitOwner && ownerIDs[med] == null)
			ownerIDs[med] = IMmerge.frontEnd.askString("Enter your " +
					IMmerge.mediumNames[med] + " user ID? " +
					"Only sessions that match this ID will be retained in the output.");
		// Both writers append to the same per-user vector, so each user gets a .log writer and an
		// XML writer.
		TrLogWriter.mapSessWriters(userSW, this, dir, med);
		TrXMLWriter.mapSessWriters(userSW, this, dir, med);
	}
	
	/**
	 * Repeats the directory layout of TrLogWriter.mapSessWriters for one user and returns null
	 * when a needed folder can't be created.
	 */
	public SessionWriter getSessWriter(int med, String ownerID, String userID)
	{
		String[] mediumFolders = TrLogReader.mediumFolders;
		
		File dirM = new File(dir, mediumFolders[med]);
		File dirMQ = new File(dirM, "Query");
		File dirMC = new File(dirM, "Channel");
		
		if(!useQuery)
		{
			if(!dirM.isDirectory() && !dirM.mkdirs())
			{
				IMmerge.frontEnd.error("Couldn't create directory '" + dirM + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				return null;
			}
			dirMQ = dirM;
			dirMC = dirM;
		}
		else
		{
			if(!dirMQ.isDirectory() && !dirMQ.mkdirs())
			{
				System.out.println("Error: Couldn't create directory '" + dirMQ + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				return null;
			}
			if(!dirMC.isDirectory() && !dirMC.mkdirs())
			{
				System.out.println("Error: Couldn't create directory '" + dirMC + "'\n" +
						"Skipping write of Trillian log format, " +
							mediumFolders[med] + " medium.");
				return null;
			}
		}
		
		boolean useChDir = (med == IMmerge.M_IRC &&
									userID.indexOf("#") != -1) ||
							(med == IMmerge.M_MSN &&
									userID.startsWith("Group Conversation"));
		File f = new File(useChDir ? dirMC : dirMQ, userID + ".log");
		TrLogWriter lw = new TrLogWriter(f, userID, ownerIDs[med], med);
		lw.yourNick = IMmerge.ownerNames[med];
		lw.folder = this;
		lw.msgDateFormat = msgDateFormat;
		return lw;
	}
	
	boolean usesOwnerSeparation()
	{
		return false;
	}
	boolean usesSessFormat()
	{
		return true;
	}
	
	public String getAbbrev()
	{
		return "Trillian";
	}
	
	/**
	 * Maps the dispTime choice to a Trillian-notation pattern: 0 gives none, 1 gives "[%H:%m %a]",
	 * 2 gives "[%h:%m]", and 3 gives the custom text, or none when it is null. Any other choice
	 * throws.
	 */
	private static String mergeTS(int choice, String tsFmt)
	{
		
		String timestampFormat;
		switch(choice)
		{
			case 0:
				timestampFormat = "";
				break;
			case 1:
				timestampFormat = "[%H:%m %a]";
				break;
			case 2:
				timestampFormat = "[%h:%m]";
				break;
			case 3:
				if(tsFmt != null)
					timestampFormat = tsFmt;
				else
				{
					choice = 0;
					timestampFormat = "";
				}
				break;
			default:
				throw new RuntimeException("Invalid option dispTime = " + choice);
		}
		return timestampFormat;
	}
}
