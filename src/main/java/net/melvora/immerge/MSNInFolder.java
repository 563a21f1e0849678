/*
 * Reads Windows Live/MSN XML logs from a folder and turns each log file into a reader keyed by the
 * contact's ID. A nested plugin holds the option definitions shared by every folder and applies
 * the global namePrompt choice to static flags on MSNReader. Each folder keeps its own ownerID.
 * createSessReaders works out each file's contact ID from the settings INI, or by matching hashes
 * over common domains, or by asking the user. It then stores the answer in the INI and builds an
 * MSNReader for the file.
 */
package net.melvora.immerge;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MSNInFolder extends LogInFolder
{
	static class MSNInPlugin extends Plugin<MSNInFolder>
	{
		@Override
		public MSNInFolder newInstance(File dir)
		{
			return new MSNInFolder(dir);
		}
		@Override
		public List<Option> getOptionDefs()
		{
			return optionDefs;
		}

		@Override
		public String getCLIToken()
		{
			return "msn";
		}
		@Override
		public String getCLITokenAlt()
		{
			return "wlm";
		}
		@Override
		public String getName()
		{
			return "Windows Live";
		}
		@Override
		public String getShortName()
		{
			return "WLM/MSN";
		}
		@Override
		public int getType()
		{
			return T_INPUT;
		}
		@Override
		public void setOptions(Map<String, Object> options)
		{
			Object value = options.get("namePrompt");
			// A missing value falls back to 1. The choice indexes follow the option labels: 0 sets
			// neither flag, 1 prompts on vague names, and 2 prompts on any new name.
			int msnPrompt = value != null ? (Integer) value : DEFAULT_NAMEPROMPT;
			MSNReader.promptOnNewName = (msnPrompt == 2);
			MSNReader.promptOnVagueName = (msnPrompt == 1);
			super.setOptions(options);
		}
	}
	private static Plugin<MSNInFolder> plugin = new MSNInPlugin();

	private static final String DEFAULT_OWNERID = "";
	private static final int DEFAULT_NAMEPROMPT = 1;
	private static List<Option> optionDefs = new Vector<Option>();
	String ownerID;
	String ownerNick;
	private static boolean staticAsked;
	/**
	 * plugin and optionDefs are declared earlier in the class, so they are already set when this
	 * block runs and fills the plugin's default options.
	 */
	static
	{
		optionDefs.add(new StrOption(Option.Scope.CLASS_INSTANCE, "ownerID", "Your MSN login ID (email address) *required:")
		.setRequired());
		optionDefs.add(new ChoiceOption(Option.Scope.GLOBAL_PLUGIN, "namePrompt", "Resolve unknown display names:",
				new String[]{"Automatically", "Prompt on vague names (<1.0 certainty) *recommended", "Prompt on any name that is new"}));
		
		// set defaults
		Map<String, Object> options = plugin.getOptions();
		options.put("ownerID", DEFAULT_OWNERID);
		options.put("namePrompt", DEFAULT_NAMEPROMPT);
		plugin.setOptions(options);
		
		staticAsked = false;
	}
	
	public static Plugin<MSNInFolder> plugin()
	{
		return plugin;
	}
	@Override
	Plugin<? extends LogFolder> getPlugin()
	{
		return plugin;
	}

	@Override
	public List<Option> getOptionDefs()
	{
		return optionDefs;
	}
	
	@Override
	public void setOptions(Map<String, Object> options)
	{
		Object value = options.get("ownerID");
		this.ownerID = (value != null ? (String) value : DEFAULT_OWNERID);
		super.setOptions(options);
	}
	
	public MSNInFolder(File dir)
	{
		super(dir);
		// Every new folder gets the same defaults, and setOptions copies ownerID into its field.
		Map<String, Object> options = this.getOptions();
		options.put("ownerID", DEFAULT_OWNERID);
		options.put("namePrompt", DEFAULT_NAMEPROMPT);
		this.setOptions(options);
	}

	@Override
	public void mapSessReaders(Hashtable<String, Vector<SessionReadable>> userSR, int med) 
	{
		MSNReader.mapSessReaders(userSR, this.dir, med, this);
	}
	@Override
	public void mapMsgReaders(Hashtable<String, Vector<MessageReadable>> userMR, int med)
	{
	}
	
	@Override
	public List<MSNReader> createSessReaders(int med)
	{
		List<MSNReader> logs = new Vector<MSNReader>();
		if (!this.dir.isDirectory()) return logs;
		
		// Only MSN yields readers; any other medium gets an empty list.
		if (med != IMmerge.M_MSN) return logs;
		File[] files = this.dir.listFiles();
		for (int i=0; i<files.length; i++)
		{
			String filename = files[i].getName();
			if (!files[i].isFile()) continue;
			String user, filenameNoExt;
			if (!filename.endsWith(".xml")) continue;
			// Strips the four-character ".xml" extension.
			filenameNoExt = filename.substring(0, filename.length()-4);
			// A mapping saved on an earlier run skips both the hash guessing and the prompt.
			user = IMmerge.settingsINI.getStringProperty(IMmerge.INI_SECTION_MSNUSERS, filenameNoExt);
			try
			{
				// file names are the ID's local part followed by its hash; try common domains
				int hlen = 8;
				// Tries hash suffixes of 8, 9 and 10 digits. For example, with "alice12345678" and
				// hlen 8, brk is 5, the hash is 12345678 and "alice" is tried with each domain. If
				// no domain matches, user is reset to null and the next length is tried.
				while (hlen<=10 && user==null)
				{
					int brk = filenameNoExt.length()-hlen;
					if (brk<0) break;
					// A non-numeric suffix throws here while user is still null, so the catch
					// leads on to the prompt.
					long hash = Long.parseLong(filenameNoExt.substring(brk));
					String userPart = filenameNoExt.substring(0, brk);
					user = userPart + "@hotmail.com";
					if (MSNReader.msnHash(user) == hash)
						break;
					user = userPart + "@msn.com";
					if (MSNReader.msnHash(user) == hash)
						break;
					user = userPart + "@gmail.com";
					if (MSNReader.msnHash(user) == hash)
						break;
					hlen++;
					user = null;
				}
			}
			catch (Exception e)
			{
				// name isn't in the expected form; ask the user below
			}
			boolean skip = false;
			// Repeats until the user types "skip" or gives an ID that contains '@' and whose local
			// part plus hash equals the file name stem.
			while (user==null)
			{
				user = IMmerge.frontEnd.askString("Enter the MSN ID (full email address) for " + filenameNoExt + " or type 'skip': ").toLowerCase();
				if (user.equals("skip"))
				{
					skip = true;
					break;
				}
				if (user.indexOf('@')==-1)
				{
					user = null;
				}
				else
				{
					String test = user.substring(0, user.indexOf('@')) + MSNReader.msnHash(user);
					if (!test.equals(filenameNoExt))
					{
						user = null;
						IMmerge.frontEnd.message("Hash does not match (" + test + ")");
					}
				}
			}
			if (skip)
			{
				IMmerge.frontEnd.message("File " + filename + " will not be merged.");
			}
			else
			{
				// Saving the mapping lets the INI lookup find it next time.
				IMmerge.settingsINI.setStringProperty(IMmerge.INI_SECTION_MSNUSERS, filenameNoExt, user, null);//updates the ini
				MSNReader lg = new MSNReader(files[i], user, this.ownerID);
				lg.folder = this;
				logs.add(lg); 
			}
			
		}
		return logs;
	}
	
	@Override
	public String getAbbrev()
	{
		return "MSN";
	}
	@Override
	boolean usesOwnerSeparation()
	{
		return true;
	}
}
