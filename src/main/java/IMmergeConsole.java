/*
 * Runs the IMmerge merge from a text console. main registers one shared instance as the front end
 * and builds input and output folders. With arguments it reads options parsed with jopt-simple;
 * with none it asks the user questions. It can then open an advanced options menu, and it finally
 * calls IMmerge.merge. The option names come from each plugin's CLI tokens, so the flags accepted
 * depend on the plugins IMmerge reports. Folder counts from -n options or from legacy answers go
 * into a token-to-count map, which is expanded into numbered folders after either path.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import net.melvora.immerge.BoolOption;
import net.melvora.immerge.ChoiceOption;
import net.melvora.immerge.FrontEnd;
import net.melvora.immerge.HasOptions;
import net.melvora.immerge.IMmerge;
import net.melvora.immerge.IntOption;
import net.melvora.immerge.LogInFolder;
import net.melvora.immerge.LogOutFolder;
import net.melvora.immerge.LogReader;
import net.melvora.immerge.Option;
import net.melvora.immerge.Plugin;
import net.melvora.immerge.StrOption;
import net.melvora.immerge.TrOutFolder;

/**
 * Implements FrontEnd by printing to standard output and error and reading answers line by line;
 * prompts block until an acceptable answer arrives.
 */
public class IMmergeConsole implements FrontEnd
{
	/**
	 * Static and shared by every prompt, including the static readInt and readYesNo helpers, so
	 * all answers come from one buffered stream.
	 */
	private static BufferedReader in = new BufferedReader(
		new InputStreamReader(System.in));

	/**
	 * While true, debug() prints its messages to standard output.
	 */
	private boolean debugOn = true;

	/**
	 * An empty line gives defaultValue only when useDefault is set and only if truly empty: ""
	 * returns the default, but " " trims to "" and fails parseInt. A non-number prints a hint and
	 * retries through readInt(), which takes no default. An IOException prints the trace and exits
	 * with status 1.
	 */
	private static int readInt(boolean useDefault, int defaultValue)
	{
		try
		{
			String utxt = in.readLine();
			if(useDefault && utxt.length() == 0)
				return defaultValue;
			return Integer.parseInt( utxt.trim() );
		} catch(NumberFormatException e)
		{
			System.out.print("You must enter a number: ");
			return readInt();
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		// Reached only after an IOException; the return after exit only satisfies the compiler.
		System.exit(1);
		return 0;
	}

	private static int readInt()
	{
		return readInt(false, 0);
	}

	/**
	 * Range-checked read with no default.
	 */
	static int readInt(int min, int max)
	{
		return readInt(min, max, false, 0);
	}

	/**
	 * min > max throws, which also guards menus with no entries. A default outside the range is
	 * dropped with a warning: for min 1, max 3 and default 5, a later empty line is a parse error.
	 * Out-of-range answers are asked again; with range 1-3 and default 2, entering 7 prints "You
	 * must enter a number from 1-3: [2] ".
	 */
	static int readInt(int min, int max, boolean useDefault, int defaultValue)
	{
		if( min > max )
			throw new RuntimeException("Error: Requested min ("+min+") > max ("+max+")");
		if(useDefault && ( defaultValue < min || max < defaultValue) )
		{
			System.out.println("Warning: Default "+defaultValue+" is not in range "+min+"-"+max+"");
			useDefault = false;
		}
		int n = readInt(useDefault, defaultValue);
		while(n < min || n > max)
		{
			System.out.print("You must enter a number from "+min+"-"+max+": "+
				(useDefault ? "["+defaultValue+"] " : ""));
			n = readInt(useDefault, defaultValue);
		}
		return n;
	}

	/**
	 * Only the first non-blank character decides, so "yes", "Y" and "nope" all work. With
	 * useDefault, only an empty line takes the default. Any other first character asks again.
	 */
	static boolean readYesNo(boolean useDefault, boolean defaultValue)
	{
		boolean retVal = false;
		try
		{
			String utxt = in.readLine();
			if(useDefault && utxt.length() == 0)
				return defaultValue;
			// The appended space keeps charAt(0) from failing on a blank line; the resulting ' '
			// matches neither case and leads to re-asking.
			char first = (utxt.trim()+" ").charAt(0);
			if( first == 'Y' || first == 'y' ) retVal = true;
			else if( first == 'N' || first == 'n' ) retVal = false;
			else
			{
				System.out.print("Yes or No? ");
				return readYesNo(useDefault, defaultValue);
			}
		} catch(IOException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		return retVal;
	}

	/**
	 * Builds a menu numbered from 1 and reads a 1-based answer in min..choices.length. With
	 * incExit an entry 0 is appended and allowed. For {"a","b"} with an exit entry the menu is 1.
	 * a, 2. b, 0. Exit, with range 0-2. A default here must already be 1-based.
	 */
	private int askChoiceCommon(String msg, String[] choices,
		boolean useDefault, int defaultValue,
		boolean incExit, String exitStr)
	{
		// Without an exit entry an empty list leaves no valid answer, and readInt would throw for
		// min 1 > max 0.
		if(  !incExit  &&  (choices == null || choices.length < 1) )
		{
			System.out.println( msg );
			error("Choice array was empty");
			return -1;
		}

		int min = 1;
		String menu = "\n"+msg;
		for(int i=0; i<choices.length; i++) menu += "\n  "+( i+1 )+". "+choices[i];
		if( incExit )
		{
			menu += "\n  0. "+exitStr;
			min = 0;
		}

		menu += "\nSelect:";
		if( useDefault ) return askInt(menu , min, choices.length, defaultValue);
		else return askInt(menu , min, choices.length);
	}

	private int askChoiceCommon(String msg, String[] choices,
		boolean useDefault, int defaultValue)
	{
		return askChoiceCommon(msg, choices, useDefault, defaultValue, false, "");
	}

	private int showMenu(String msg, String[] choices)
	{
		return askChoiceCommon(msg, choices, false, 0, true, "Exit");
	}

	private int showMenu(String msg, String[] choices, String exitStr)
	{
		return askChoiceCommon(msg, choices, false, 0, true, exitStr);
	}

	// The menu is numbered from 1, while askChoice takes and returns zero-based indices.
	public int askChoice(String msg, String[] choices)
	{
		// An empty array makes askChoiceCommon return -1, so this returns -2.
		return askChoiceCommon(msg, choices, false, 0) - 1;
	}

	public int askChoice(String msg, String[] choices, int defaultValue)
	{
		// The default is shifted to menu numbering, so index 0 shows as [1], and the answer is
		// shifted back.
		return askChoiceCommon(msg, choices, true, defaultValue + 1) - 1;
	}

	public boolean confirm(String msg)
	{
		System.out.print(msg+" (Yes/No) ");
		return readYesNo(false, false);
	}

	/**
	 * The default shows as [yes] or [no] and is taken only on an empty line.
	 */
	public boolean confirm(String msg, boolean defaultValue)
	{
		System.out.print(msg+" ["+(defaultValue ? "yes": "no")+"] ");
		return readYesNo(true, defaultValue);
	}

	public int askInt(String msg)
	{
		System.out.print(msg+" ");
		return readInt();
	}

	/**
	 * No range check; any integer is accepted.
	 */
	public int askInt(String msg, int defaultValue)
	{
		System.out.print(msg+" ["+defaultValue+"] ");
		return readInt(true, defaultValue);
	}

	public int askInt(String msg, int min, int max)
	{
		System.out.print(msg+" ");
		return readInt(min, max);
	}

	public int askInt(String msg, int min, int max, int defaultValue)
	{
		System.out.print(msg+" ["+defaultValue+"] ");
		return readInt(min, max, true, defaultValue);
	}

	/**
	 * Returns the line untrimmed; an IOException prints the trace and exits with status 1.
	 */
	private String readString()
	{
		try
		{
			return in.readLine();
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		System.exit(1);
		return null;
	}

	public String askString(String msg)
	{
		System.out.print(msg+" ");
		return readString();
	}

	/**
	 * A null default falls back to the plain prompt. Otherwise only an empty line takes the
	 * default; a line of spaces is returned as entered.
	 */
	public String askString(String msg, String defaultValue)
	{
		if( defaultValue == null ) return askString(msg);
		System.out.print(msg+" ["+defaultValue+"] ");
		String ret = readString();
		if( ret.length() == 0 ) return defaultValue;
		return ret;
	}

	// Informative status update
	public void message(String msg)
	{
		System.out.println(msg);
	}

	// Error message
	public void error(String errorMsg)
	{
		// Only error and fatalError write to standard error; warn, message and debug use standard
		// output.
		System.err.println("Error: "+errorMsg);
	}

	public void warn(String warning)
	{
		System.out.println("Warning: "+warning);
	}

	public void debug(String debugMsg)
	{
		if(debugOn) System.out.println(debugMsg);
	}

	/* Error message asking the user for a yes/no answer,
	// which is returned.
	*/
	public boolean errorPrompt(String errorMsg)
	{
		// No default is offered, so an empty answer is asked again.
		return confirm("Error: "+errorMsg);
	}

	/* Fatal error message; exits the program.
	*/
	public void fatalError(String errorMsg)
	{
		System.err.println("FATAL ERROR: "+errorMsg);
		System.err.println("Merge halted. Exiting program.");
		System.exit(1);
	}

	public void setProgress(int percent)
	{
		// do nothing
	}

	public void setStatus(String status)
	{
		message(status);
	}

	static String[] formatCodes = {"logs", "icqh", "icql", "msn"};

	/**
	 * Prints fixed text; the options actually accepted are those main registers from plugin
	 * tokens, plus help, out and defaultcharset.
	 */
	static void printUsage() {
		System.out.print("Usage:\n"+
		"  java IMmergeConsole [<options>]\n"+
		"\n"+
		"Options:\n"+
		"\n"+
		"  -n<format> N\tadd input folders named '<format>1' to '<format>N'\n"+
		"  -i<format> dir\tadd input folder 'dir'\n"+
		"  -o<format> [dir]\tadd output folder. if dir not specified, output folder is '<defaultout>/<format>'\n"+
		"  -out dir\tset 'dir' to be <defaultout> folder (default: 'output')\n"+
		"\n"+
		"<format> is one of:\n"+
		"  tr\tTrillian 0.74-4.0\n"+
		"  logs\tTrillian 0.74-4.0\n"+
		"  icqh\tICQ History Reader\n"+
		"  icql\tICQ Lite 4.0-5.1\n"+
		"  msn\tMSN/Windows Live Messenger 7.5-8.5\n");
	}

	/**
	 * main needs an instance both as the registered front end and for the instance-only
	 * showOptions.
	 */
	private static IMmergeConsole console = new IMmergeConsole();
	public static void main(String[] args)
	{
		// set the front end to be this console
		IMmerge.setFrontEnd( console );

		System.out.println( "IMmerge by exampledev (@gmail.com)" );
		System.out.println( "v "+IMmerge.getVersionString()+" ("+IMmerge.getLastModifiedString()+")" );
		System.out.println( "================================\n" );
		Plugin<? extends LogInFolder>[] inputPlugins = IMmerge.getInputPlugins();
		Plugin<? extends LogOutFolder>[] outputPlugins = IMmerge.getOutputPlugins();

		// Set only by the legacy interactive questions.
		int numTrLog = 0, numICQHR = 0, numICQLite = 0, numMSN = 0;
		// Maps a CLI token to how many numbered folders token1..tokenN to add after option parsing
		// or questioning.
		Map<String, Integer>numInputsMap = new HashMap<String, Integer>();
		// Relative to the working directory; -out replaces outDir.
		String outPath = "output";
		File outDir = new File(outPath);

		OptionParser parser = new OptionParser();
		parser.accepts("help", "show help message and exit");

		// setup options for input folders
		for( Plugin<?> plugin: inputPlugins ) {
			// Each token t registers -n<t> with an integer and -i<t> with a directory, so the
			// token "msn" gives -nmsn and -imsn.
			for( String token: plugin.getCLITokens() ) {
				parser.accepts("n"+token).withRequiredArg().ofType(Integer.class);
				parser.accepts("i"+token).withRequiredArg().describedAs("dir").ofType(File.class);
			}
		}
		// setup options for output folders
		for( Plugin<?> plugin: outputPlugins ) {
			for( String token: plugin.getCLITokens() ) {
				// The argument is optional so a bare -o<token> is accepted.
				parser.accepts("o"+token).withOptionalArg().describedAs("dir").ofType(File.class);
			}
		}
		// generic options for default output dir
		parser.accepts("out").withRequiredArg().describedAs("dir").ofType(File.class);
		parser.accepts("defaultcharset").withRequiredArg().describedAs("charsetName").ofType(String.class);

		// Initialize and add folders
		if(args.length>0) // command line options
		{
			OptionSet options = null;
			try {
				// parse command line options
				options = parser.parse(args);

				// Exit 0 sits in finally so the program ends even if printing the usage throws.
				if( options.wasDetected("?")|| options.wasDetected("help") ) {
					try { printUsage(); }
					finally { System.exit(0); }
				}

				// look for input folder count
				for( Plugin<? extends LogInFolder> plugin: inputPlugins ) {
					for( String token: plugin.getCLITokens() ) {
						String opt = null;
						if( options.hasArgument( opt="n"+token ) ) {
							int n = (Integer)options.valueOf(opt);
							// The map starts empty on this path, so this fires only when two
							// plugins share a token.
							if( numInputsMap.containsKey(token) ) {
								console.warn("Overriding previous number of "+token+
									"<N> folders, new value: "+n);
							}
							numInputsMap.put(token, n);
						}
					}
				}

				// add explicit input folders
				for( Plugin<? extends LogInFolder> plugin: inputPlugins ) {
					for( String token: plugin.getCLITokens() ) {
						String opt = null;
						// valuesOf collects every occurrence, so -i<t> may repeat; directories
						// that do not exist are skipped without a message.
						List<File> dirs = options.valuesOf( opt="i"+token );
						for(File d: dirs) {
							if( d.exists() ) {
								LogInFolder folder = plugin.newInstance(d, true);
								IMmerge.addSourceFolder2( folder );
							}
						}
					}
				}

				// set global output directory
				String opt = null;
				// -out is read before the output options are handled, so a bare -o<token> resolves
				// against it wherever -out appears on the command line.
				File dir = (File)options.valueOf( opt="out" );
				if(dir != null) outDir = dir;

				// add explicit output folders
				for( Plugin<? extends LogOutFolder> plugin: outputPlugins ) {
					for( String token: plugin.getCLITokens() ) {
						// wasDetected catches a bare -o<token>, which hasArgument alone would
						// miss.
						if( options.wasDetected( opt="o"+token ) ) {
							List<File> dirs;
							// A bare -o<format> uses outDir/<token>. For example, "-otr -out res"
							// adds the output folder res/tr.
							if( !options.hasArgument(opt) ) {
								// no arg for option, assume outDir/<token>
								dirs = new ArrayList<File> ();
								dirs.add( new File(outDir, token) );
							}
							else dirs = options.valuesOf( opt );
							for(File d: dirs) IMmerge.addOutputFolder2( plugin.newInstance(d, true) );
						}
					}
				}

				// specify default charset name to use in reading,
				// to override system default
				if( options.hasArgument( opt="defaultcharset" ) ) {
					String value = (String)options.valueOf( opt );
					if( Charset.isSupported( value ) ) {
						LogReader.setDefaultCharset(value);
						System.out.println( "Will read using "+
							Charset.forName(value).name()+
							" if UTF-8 not detected.");
					} else {
						System.out.println( "Charset '"+value+"' is not supported by your Java virtual machine." );
						System.exit(1);
					}
				}
			}
			catch( OptionException e ) {
				// Unknown options and missing or badly typed arguments land here: the exception,
				// then the usage, then exit 1.
				System.out.println(e);
				printUsage();
				System.exit(1);
			}
		}
		else // interactive mode
		{
			// Only legacy mode adds folders interactively; declining it leaves the map empty.
			boolean legacyMode = console.confirm("Do you want to "+
				"use Legacy mode (e.g. \"logsN\") for compatibility "+
				"with IMmerge 0.x scripts?", false);
			if(legacyMode)
			{
				numTrLog = console.askInt("How many folders "+
					"(logs1 .. logsN) of Trillian-style <username>.log: ");

				numICQHR = console.askInt("How many folders "+
					"(icqh1 .. icqhN) of IcqHR output <UIN>.html "+
					"(UIN per file): ");

				numICQLite = console.askInt("How many folders "+
					"(icql1 .. icqlN) of ICQ Lite history: ");

				numMSN = console.askInt("How many folders "+
					"(msn1 .. msnN) of MSN (Windows Live) history: ");

				// These keys must equal plugin tokens, because the expansion below looks counts up
				// by token.
				numInputsMap.put("logs", numTrLog);
				numInputsMap.put("icqh", numICQHR);
				numInputsMap.put("icql", numICQLite);
				numInputsMap.put("msn", numMSN);

				// Interactive mode never sees -out, so legacy mode always writes Trillian-style
				// output to the "output" folder. Following the plugin gives it its options.
				IMmerge.addOutputFolder2( (LogOutFolder)TrOutFolder.plugin().newInstance(outDir, true) );
			}
		}

		// add sequentially-named input folders ("<token>N" in loop)
		for( Plugin<? extends LogInFolder> plugin: inputPlugins ) {
			for( String token: plugin.getCLITokens() ) {
				if( numInputsMap.containsKey(token) ) {
					int n = numInputsMap.get(token);
					for(int i = 0; i < n; i++) {
						File d = new File(token+(i + 1) );
						if( d.exists() ) {
							IMmerge.addSourceFolder2( plugin.newInstance(d, true) );
						}
					}
				}
			}
		}
		// Asked on both paths, including after command-line options.
		if( console.confirm("Set advanced options?", false) ) {
			// advanced setup
			final int inLen = inputPlugins.length;
			// Menu entries are input plugins, then output plugins, then the per-folder entry.
			// showMenu numbers from 1, so with 2 inputs and 1 output, choices 1-2 pick inputs, 3
			// the output, 4 the folder list and 0 starts the merge.
			final int numPlugins = inLen+outputPlugins.length;
			String[] advMenu = new String[ numPlugins+1 ];
			for(int i = 0; i < inputPlugins.length; i++) {
				advMenu[i] = "Set global options for all "+inputPlugins[i].getName()+" inputs";
			}
			for(int i = 0; i < outputPlugins.length; i++) {
				advMenu[inputPlugins.length+i] = "Set global options for "+outputPlugins[i].getName()+" outputs";
			}
			advMenu[numPlugins] = "Set specific options for each folder";
			mainMenu: while(true) {
				int choice = console.showMenu( "== Advanced Menu ==", advMenu, "Exit menu / Start Merge!" );
				// Plugins are edited as HasOptions objects, so these options belong to the plugin
				// rather than to one folder.
				if( 0<choice && choice<=inLen ) {
					console.showOptions( inputPlugins[choice-1] );
					continue mainMenu;
				} else if( inLen<choice && choice<=numPlugins ) {
					console.showOptions( outputPlugins[choice-inLen-1] );
					continue mainMenu;
				} else if( choice == numPlugins+1 ) {
					// Specific options for each input and output folder
					List<LogInFolder> inFolders = IMmerge.getSourceFolders2();
					List<LogOutFolder> outFolders = IMmerge.getOutputFolders2();
					int numFolders = inFolders.size()+outFolders.size();
					String[] folderMenu = new String[numFolders];

					// Load "[in/out] <folder>"-strings
					int fidx = 0;
					for( LogInFolder folder: inFolders ) {
						folderMenu[fidx] = "[in] "+folder.toString();
						fidx++;
					}
					for( LogOutFolder folder: outFolders ) {
						folderMenu[fidx] = "[out] "+folder.toString();
						fidx++;
					}

					// Show folder menu until user chooses to exit
					while(true) {
						// Only choice 0 leaves this loop, returning to the advanced menu.
						int choice2 = console.showMenu( "== Folders List ==", folderMenu );
						if( 0<choice2 && choice2<=inFolders.size() ) {
							console.showOptions( inFolders.get(choice2-1) );
						} else if( inFolders.size()<choice2 && choice2<=numFolders ) {
							console.showOptions( outFolders.get(choice2-inFolders.size()-1) );
						} else if( choice2 == 0 ) {
							// back to main menu
							continue mainMenu;
						}
					}
				} else if( choice == 0 ) {
					// leave the menu and start merging
					break mainMenu;
				}
			} // while(true)
		} // advanced setup

		// Merges whatever source and output folders were registered above.
		IMmerge.merge();
	}

	/**
	 * Prompts the user on the console for each of the object's
	 * <code>Option</code>s and stores the answers back into the object.
	 * @param object object owning the options
	 */
	private void showOptions(HasOptions object) {
		// Each definition picks a prompt by its Option subclass, and a value already in the map
		// becomes the prompt's default. Answers are put into the map returned by getOptions, which
		// is then passed back through setOptions.
		List<Option> optDefs = object.getOptionDefs();
		Map<String, Object> options = object.getOptions();
		for( Option opt: optDefs ) {
			final String key = opt.getName();
			final String label = opt.getLabel();
			if( opt instanceof StrOption ) {
				// A missing or null current value gives a prompt without a default.
				options.put( key, this.askString(label, (String)options.get(key)) );
			} else if( opt instanceof IntOption ) {
				int value = -1;
				if( options.containsKey(key) ) {
					// A stored value for an IntOption is cast to Integer.
					value = this.askInt(label, ((Integer)options.get(key)).intValue());
				} else {
					value = this.askInt(label);
				}
				options.put( key, value );
			} else if( opt instanceof ChoiceOption ) {
				ChoiceOption chopt = (ChoiceOption)opt;
				int value = -1;
				if( options.containsKey(key) ) {
					int old;
					// check if options uses indices or keys
					if( chopt.isUsingKeys() ) {
						// get the index of the currently set key
						debug("get index for key1:"+key+", key2:"+options.get(key));
						// getIndexForKey turns the stored key into the zero-based index askChoice
						// takes as its default.
						old = chopt.getIndexForKey( (String)options.get(key) );
					} else {
						// get the set integer index
						old = ((Integer)options.get(key)).intValue();
					}
					value = this.askChoice(label, chopt.getChoices(), old );
				} else {
					value = this.askChoice(label, chopt.getChoices());
				}
				// store the choice as a key or as a zero-based index
				if( chopt.isUsingKeys() ) {
					// Relies on getKeys() sharing the order of getChoices(), since value is an
					// index into the choices.
					options.put( key, chopt.getKeys()[value] );
					debug("put key:"+key+", val:"+chopt.getKeys()[value]);
				} else {
					options.put( key, value );
				}
			} else if( opt instanceof BoolOption ) {
				boolean value = false;
				if( options.containsKey(key) ) {
					value = this.confirm(label, ((Boolean)options.get(key)).booleanValue());
				} else {
					value = this.confirm(label);
				}
				options.put( key, value );
			} else {
				// setOptions is not reached, though earlier answers were already put into the map.
				throw new UnsupportedOperationException("Unrecognized Option class");
			}
		}
		object.setOptions(options);
		// Printed once after setOptions returns.
		message( "Done." );
	}
}
