package net.melvora.immerge;

import com.freeware.inifiles.INIFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Core class of IMmerge. Takes logs from sources defined in the configuration
 * and writes them out to destinations defined. The heavy lifting for
 * reading and writing a log of a particular format is delegated to <code>LogReader</code>s
 * and <code>LogWriter</code>s. This file is customized for a particular front-end.
 */
public class IMmerge {
  public static final String VERSION = "1.0 beta 1 (2010.07.08)";
  public static final String LAST_MODIFY = "3:39 AM";
  
  static FrontEnd frontEnd; // TODO if there's ever more than one frontEnd, make method "getFrontEnd" and mark this private or whatever Java suggests as best-practice

  static INIFile settingsINI = new INIFile("immerge.ini");
  static final String INI_SECTION_ICQNAMES = "ICQ Names";
  static final String INI_SECTION_MSNUSERS = "MSN UserIDs";

  static final int M_AIM = 0;
  static final int M_ICQ = 1;
  static final int M_IRC = 2;
  static final int M_MSN = 3;
  static final int M_YAHOO = 4;
  static final int M_ASTRA = 5;
  static final int M_FACEBOOK = 6;
  static final int M_GOOGLE = 7;
  static final int M_JABBER = 8;
  static final int M_MYSPACE = 9;
  static final int M_XFIRE = 10;
  static final int M_SAMETIME = 11;
  
  static final int NUM_MEDIUM = 12;
  static final int M_UNKNOWN = -1;

  /**
   * This is -1000 ms from the epoch, so it sorts before every real date from 1970 onward.
   * Unknown-date sessions are therefore merged first.
   */
  static final Date DATE_UNKNOWN = new Date(-1000); //just before midnight 1969-12-31

  static final int LVL_PROGRAM = 0;
  static final int LVL_MEDIUM = 1;
  static final int LVL_OWNER = 2;
  static final int LVL_CONTACT = 3;

  public static final String[] mediumNames = new String[NUM_MEDIUM];

  static {
    mediumNames[M_AIM] = "AIM";
    mediumNames[M_ICQ] = "ICQ";
    mediumNames[M_IRC] = "IRC";
    mediumNames[M_MSN] = "Windows Live";
    mediumNames[M_YAHOO] = "Yahoo";
    mediumNames[M_ASTRA] = "Astra";
    mediumNames[M_FACEBOOK] = "Facebook";
    mediumNames[M_GOOGLE] = "GoogleTalk";
    mediumNames[M_JABBER] = "Jabber";
    mediumNames[M_MYSPACE] = "MySpace";
    mediumNames[M_XFIRE] = "XFire";
    mediumNames[M_SAMETIME] = "Sametime";
  }

  static final String[] nameINISections = new String[NUM_MEDIUM];
  static {
    // Nickname sections are assigned only for AIM, ICQ, IRC, MSN and Yahoo. The other media's
    // entries stay null.
    nameINISections[M_AIM] = "AIM Names";
    nameINISections[M_ICQ] = INI_SECTION_ICQNAMES;
    nameINISections[M_IRC] = "IRC Names";
    nameINISections[M_MSN] = "MSN Names";
    nameINISections[M_YAHOO] = "Yahoo Names";
  }

  static Vector<LogInFolder> sourceFolders2 = new Vector<LogInFolder>();
  static Vector<LogOutFolder> outputFolders2 = new Vector<LogOutFolder>();
  private static final SRComparator srComparator = new SRComparator();
  static String[] ownerNames = new String[NUM_MEDIUM];
  static String[] ownerIDs = new String[NUM_MEDIUM];
  static boolean splitProg = false;
  static boolean splitMed = true;
  static boolean splitOwner = false;
  static boolean splitContact = true;
  static int sourceLevel = LVL_PROGRAM;
  private static Hashtable<String, Integer> logFormatTable = null;

  @SuppressWarnings("unchecked") // TODO
  private static Plugin<? extends LogInFolder>[] inputPlugins = new Plugin[]{
    TrInFolder.plugin(),
    ICQHRInFolder.plugin(),
    ICQLiteInFolder.plugin(),
    MSNInFolder.plugin(),
  };
  @SuppressWarnings("unchecked")
  private static Plugin<? extends LogOutFolder>[] outputPlugins = new Plugin[]{
    TrOutFolder.plugin(),
  };
  @SuppressWarnings("unchecked")
  private static Plugin<? extends LogFolder>[] allFolderPlugins = new Plugin[]{
    TrInFolder.plugin(),
    ICQHRInFolder.plugin(),
    ICQLiteInFolder.plugin(),
    MSNInFolder.plugin(),
    TrOutFolder.plugin(),
  };
  
  /**
   * nameAsked is filled per medium by the static block below, so indexing by any medium constant
   * finds a set.
   */
  private static Set<String>[] nameAsked = new HashSet[NUM_MEDIUM];
  static {
    for (int i=0; i<NUM_MEDIUM; i++) nameAsked[i] = new HashSet<String>();
  }
  private static Map<String, Set<String>>[] offeredNames = new HashMap[NUM_MEDIUM];
  static {
    for (int i=0; i<NUM_MEDIUM; i++) offeredNames[i] = new HashMap<String, Set<String>>();
  }
  
  private static Map<Class<?>, List<Option>> pluginOptionsMap = new HashMap<Class<?>, List<Option>>();

  static IMmergeOptions globalConfig = new IMmergeOptions();

  public static String getVersionString() {
    return VERSION;
  }

  public static String getLastModifiedString() {
    return LAST_MODIFY;
  }

  public static void setFrontEnd(FrontEnd fe) {
    frontEnd = fe;
  }
  
  public static int getLogFormatId(String logFormat) {
    // CUSTOM/EXTENSBILITY this needs to be whatever correctly results in each log format (as defined in the log plugin jars) having its own ID.
    if (logFormatTable == null)
      logFormatTable = new Hashtable<String, Integer>();

    if (logFormatTable.containsKey(logFormat)) // logFormat already exists in the table
      return logFormatTable.get(logFormat);

    // IDs start at 1 and increase by one per new format in order of first request. Example: "A"
    // gets 1, "B" gets 2, and "A" again returns 1. The IDs last only for this run.
    int newId = logFormatTable.size() + 1;
    logFormatTable.put(logFormat, newId);
    assert logFormatTable.size() == newId;
    return newId;
  }

  /**
   * Returns a list of available input <code>Plugin</code>s.
   */
  public static Plugin<? extends LogInFolder>[] getInputPlugins() {
    return inputPlugins;
  }

  /**
   * Returns a list of available output <code>Plugin</code>s.
   */
  public static Plugin<? extends LogOutFolder>[] getOutputPlugins() {
    return outputPlugins;
  }

  /**
   * Returns a list of all available <code>Plugin</code>s whose factories are subclasses of <code>LogFolder</code>.
   */
  public static Plugin<? extends LogFolder>[] getFolderPlugins() {
    return allFolderPlugins;
  }

  /**
   * Retrieve nickname for medium+user, if desired ask for one if none was found.
   * @return Name, or null if none was saved or an empty string was entered by the user.
   */
  public static String getDefaultName(int med, String userID) {
    String savedName = settingsINI.getStringProperty(nameINISections[med], userID);
    // Each medium+user is asked at most once per run. After an empty answer the user is recorded
    // as asked, so the method returns null without prompting again.
    if (savedName == null && !nameAsked[med].contains(userID)) {
      Set<String> names = offeredNames[med].get(userID);
      StringBuilder suggest = new StringBuilder("");
      String aName = ""; // a suggested nickname, needed below
      if (names != null) {
        suggest.append(" (suggestions: ");
        Iterator<String> iter = names.iterator();
        // The first suggestion becomes the default answer. HashSet iteration order is unspecified,
        // so which suggestion that is can vary.
        aName = iter.next();
        suggest.append(aName);
        while (iter.hasNext()) suggest.append(", " + iter.next());
        suggest.append(")");
      }
      String name = frontEnd.askString("Enter the nickname for " +
          mediumNames[med] + " user " + userID + suggest + ": ",
          aName);
      nameAsked[med].add(userID);
      // An empty answer is not saved to the INI, so the user will be asked again in a later run.
      if (name.length() > 0) {
        settingsINI.setStringProperty(nameINISections[med], userID, name, null);
        return name;
      }
      else return null; // TODO refactor
    }
    else return savedName;
  }

  /**
   * Offer an alternative nickname. Used when the user is known to have a different name in a different medium that's probably the same.
   */
  public static boolean offerDefaultName(int med, String userID, String name) {
    // An offer is only stored while the INI has no name for this user, so a saved name always
    // wins. Null and empty names are rejected, and false is returned.
    if (settingsINI.getStringProperty(nameINISections[med], userID) == null
        && name != null && name.length() > 0) {
      Set<String> set;
      // The set is created on the first offer. Later offers for the same user add to it, and
      // duplicate names collapse.
      if (!offeredNames[med].containsKey(userID)) {
        set = new HashSet<String>();
        offeredNames[med].put(userID, set);
      }
      else set = offeredNames[med].get(userID);
      set.add(name);
      return true;
    }
    else return false; // won't override user's personal preference from the INI
  }

  /**
   * Register an <code>Option</code> for use in the option interface.
   * @param   forClass  Options will be shown as "[class name]: [option label]".
   * @param   option    An instance of an <code>Option</code> class.
   * @return  As in standard Collections interfaces.
   */
  static boolean regOption(Class<?> forClass, Option option) {
    List<Option> options;
    // The option list for a class is created on first registration. Options are kept in
    // registration order.
    if (pluginOptionsMap.containsKey(forClass)) {
      options = pluginOptionsMap.get(forClass);
    } else {
      options = new Vector<Option>();
      pluginOptionsMap.put(forClass, options);
    }
    return options.add(option);
  }

  // CUSTOM/EXTENSABILITY
  static <C> boolean regOptionStr(Class<C> forClass, Option.Scope scope,
      String keyName, String label) {
    List<Option> options;
    // This follows the same steps as regOption, wrapping the key and label in a StrOption.
    if (pluginOptionsMap.containsKey(forClass)) {
      options = pluginOptionsMap.get(forClass);
    } else {
      options = new Vector<Option>();
      pluginOptionsMap.put(forClass, options);
    }
    return options.add(new StrOption(scope, keyName, label));
  }

  public static void options(boolean preferUseBuiltInFrontEnd) {
    // TODO make this check that both the Collections and the GUI FrontEnd havve been initialized.
  }

  public static void ICQCommonOptions(boolean preferUseFrontEnd) {      
    String ownerICQNameStr; // owner's ICQ nickname
    int ownerICQID; // owner's ICQ UIN
    
    ownerICQID = frontEnd.askInt("Your ICQ UIN/number (required): ");
    ownerICQNameStr = frontEnd.askString("Your ICQ Nickname (as you want it to appear): ");

    // A blank or whitespace-only nickname falls back to the UIN, so the owner always has a
    // non-empty display name.
    if (ownerICQNameStr.trim().length() == 0)
      ownerICQNameStr = "" + ownerICQID; // if raw name is empty when trimmed, use UIN

    ownerIDs[M_ICQ] = ownerICQID + "";
    ownerNames[M_ICQ] = ownerICQNameStr;
  }

  public static void addSourceFolder2(LogInFolder dir) {
    sourceFolders2.add(dir);
  }

  public static Vector<LogInFolder> getSourceFolders2() {
    return sourceFolders2;
  }

  public static void addOutputFolder2(LogOutFolder dir) {
    outputFolders2.add(dir);
  }

  public static Vector<LogOutFolder> getOutputFolders2() {
    return outputFolders2;
  }
  
  public static List<LogFolder> getAllFolders() {
    // The cloned Vector is a new list holding the same folder objects. Adding the outputs does not
    // change sourceFolders2.
    List<LogFolder> allFolders = (List<LogFolder>)sourceFolders2.clone();
    allFolders.addAll(outputFolders2);
    return allFolders;
  }

  public static void clearFolders() {
    sourceFolders2.clear();
    outputFolders2.clear();
  }
  
  /**
   * Return the <code>HasOptions</code> instance containing global configuration
   * options. This instance will require saving by the front-end, and generally should
   * be checked for save whenever <code>checkOptions</code> is.
   */
  public static HasOptions getGlobalConfig() {
    return globalConfig;
  }

  /**
   * Check options of each plugin and folder, validate them (using any
   * <code>InputVerifier</code>s which may have been registered), and store
   * changed values back through <code>setOptions</code>.
   * @param ask Whether to ask for options. If set to false, then instead of ask for correction
   *   on an invalid option, this will simply leave them such.
   * @return True if all options checked OK.
   */
  static boolean checkOptions(boolean ask) {
    boolean globalValid = true;
    // Inputs go in first, and each output is added only after it has been checked. An output
    // therefore clashes with any input or any earlier output. File.equals compares path names, so
    // different spellings of one directory are not detected here.
    Set<File> folderSet = new HashSet<File>();
    for(LogInFolder inFolder: getSourceFolders2()) {
      folderSet.add(inFolder.getDir());
    }
    for (LogOutFolder outFolder: getOutputFolders2()) {
      if (folderSet.contains(outFolder.getDir())) {
        String errStr;
        try {
          errStr = "An output folder must not be the same as an input " +
            "folder or another output folder (" + outFolder.getDir().getCanonicalPath() + ")";
        } catch (IOException ioe) {
          // use getPath as a fall-back if getCanonicalPath fails
          errStr = "An output folder must not be the same as an input " +
            "folder or another output folder (" + outFolder.getPath() + ")";
        }
        frontEnd.error(errStr);
        // TODO add prompt for resolution
        globalValid = false;
      }
      else {
        folderSet.add(outFolder.getDir());
      }
    }
    
    //handle multiple references in plugins
    Set<LogFolder> sharedFolders = new HashSet<LogFolder>();
    
    for (Plugin<? extends LogFolder> plugin: getFolderPlugins()) {
      boolean hasAny = false;
      boolean hasFollows = false;
      
      // This loop fills the sharedFolder set (and determines 
      // the existence of instances).
      for (LogFolder folder: plugin.getFollowers()) {
        hasAny = true;
        hasFollows = true;
        sharedFolders.add(folder);
      }
      
      // A plugin with no followers and no configured folder is skipped, so its options are never
      // prompted or checked.
      if (!hasAny) {
        for (LogFolder folder: getAllFolders()) {
          // TODO replace this inefficient routine with a more graceful mapping,
          // or repplace the "!hasAny" lookup logic with (!folder.mightRequireOptions()
          // && !plugin.mightRequireOptions())
          if (folder.getPlugin() == plugin) {
            hasAny = true;
            break;
          }
        }
        if (!hasAny)
          continue; // don't display nonexistent instance-level options
      }
      
      List<Option> optionDefs = plugin.getOptionDefs();
      Map<String, Object> optionsMap = plugin.getOptions();
      boolean change = false;
      
      for (Option opt: optionDefs) {
        // FLUFF this folder/plugin property setting part could be automated and/or knock off a few lines of code
        if (opt.getScope() != Option.Scope.CLASS
            && !(opt.getScope() == Option.Scope.CLASS_INSTANCE && hasFollows)) {
          continue;
        }
        String name;
        String promptText = plugin.toString() + ":\n" + opt.getLabel();
        name = opt.getName();
        if (opt instanceof StrOption) {
          StrOption opt2 = (StrOption)opt;
          GenericInputVerifier<String> ver = opt2.getInputVerifier();
          if (ver != null) {
            String value = (String)optionsMap.get(name);
            if (ask) {
              frontEnd.debug("Prev value of " + name + " = " + value);
              // In ask mode this keeps prompting until the verifier accepts. The value is stored
              // and marked changed even if the user kept the previous one.
              while (!ver.verify(value)) {
                value = frontEnd.askString(promptText, value);
              }
              optionsMap.put(name, value);
              change = true;
            }
            else {
              // Without ask, an invalid value is only reported. It is left in place, and the
              // overall result becomes false.
              if (!ver.verify(value)) {
                frontEnd.error(plugin.toString() + ": The value of option " +
                    name + "=" + value + " is not valid.");
                globalValid = false;
              }
            }
          }
          continue;
        }
        if (opt instanceof IntOption) {
          IntOption opt2 = (IntOption)opt;
          GenericInputVerifier<Integer> ver = opt2.getInputVerifier();
          if (ver != null) {
            Integer value = (Integer)optionsMap.get(name);
            if (ask) {
              frontEnd.debug("Prev value of " + name + " = " + value);
              //TODO add a way to reset the option to default.
              while (value == null || !ver.verify(value)) {
                if (value == null)
                  value = frontEnd.askInt(promptText);
                else
                  value = frontEnd.askInt(promptText, value);
              }
              optionsMap.put(name, value);
              change = true;
            }
            else {
              if (!ver.verify(value)) {
                frontEnd.error(plugin.toString() + ": The value of option " +
                    name + "=" + value + " is not valid.");
                globalValid = false;
              }
            }
          }
          continue;
        }
      }
      if (change) { // TODO (see below on storing if false)
      /*
       * TODO if this is false, will require recording that current values are default.
       * Because between sessions, defaults for plugins may change, and there is a possibility changing
       * the default of an option will break a number of plugins which "confirmed" it's correct. Thus,
       * it may be necessary to, upon firing a plugin with a recorded default, to pass that default to
       * newly defaulted options using the Map methods.
       */
        // may convert to a tri-state for it being provided manually, being determined to be default, of being determined to be different from default.
        plugin.setOptions(optionsMap);
      }
    }
    for (LogFolder folder: getAllFolders()) {
      List<Option> optionDefs = folder.getOptionDefs();
      Map<String, Object> optionsMap = folder.getOptions();
      boolean change = false;
      
      for (Option opt: optionDefs) {
        // CLASS_INSTANCE options of shared folders were already handled through their plugin
        // above, so they are not asked a second time.
        if (sharedFolders.contains(folder) &&
            opt.getScope() == Option.Scope.CLASS_INSTANCE) {
          continue;
        }
        String name;
        String promptText = folder.toString() + ":\n" + opt.getLabel();
        name = opt.getName();
        if (opt instanceof StrOption) {
          StrOption opt2 = (StrOption)opt;
          GenericInputVerifier<String> ver = opt2.getInputVerifier();
          if (ver != null) {
            String value = (String)optionsMap.get(name);
            if (ask) {
              frontEnd.debug("Prev value of " + name + " = " + value);
              while (!ver.verify(value)) {
                value = frontEnd.askString(promptText, value);
              }
              optionsMap.put(name, value);
              change = true;
            }
            else {
              if (!ver.verify(value)) {
                frontEnd.error(folder.toString() + ": The value of option " +
                    name + "=" + value + " is not valid.");
                globalValid = false;
              }
            }
          }
          continue;
        }
        if (opt instanceof IntOption) {
          IntOption opt2 = (IntOption)opt;
          GenericInputVerifier<Integer> ver = opt2.getInputVerifier();
          if (ver != null) {
            Integer value = (Integer)optionsMap.get(name);
            if (ask) {
              frontEnd.debug("Prev value of " + name + " = " + value);
              //TODO add a way to reset the option to default.
              while (value == null || !ver.verify(value)) {
                if (value == null)
                  value = frontEnd.askInt(promptText);
                else
                  value = frontEnd.askInt(promptText, value);
              }
              optionsMap.put(name, value);
              change = true;
            }
            else {
              if (!ver.verify(value)) {
                frontEnd.error(folder.toString() + ": The value of option " +
                    name + "=" + value + " is not valid.");
                globalValid = false;
              }
            }
          }
          continue;
        }
      }
      // Options are written back only if at least one was prompted for.
      if (change)
        folder.setOptions(optionsMap);
    }
    return globalValid;
  }

  /* begin merge */

  static class Stats {
    int numInFormats;
    int numOutFormats;
    int numInFiles;
    int numOutFiles;
    int numReaders;
    int numWriters;
    int numSessions;
    int numNew;
    int numDupes;
    int numMinusDupes;
    int numErrors;
    int numWarnings;
  }
  /**
   * Two Stats entries are allocated per medium, and every entry is created up front so none is
   * null.
   */
  private static Stats[] stats = new Stats[NUM_MEDIUM*2];
  static {
    for (int i=0; i<NUM_MEDIUM*2; i++) {
      stats[i] = new Stats();
    }
  }

  /**
   * Returns a two-level map
   * owner -> user (lower case)
   */
  @SuppressWarnings("unchecked")
  private static <T> Map<String, Map<String, List<T>>> ownerUserTree(List<T> logs) {
    Map<String, Map<String, List<T>>> logsMed = new TreeMap<String, Map<String, List<T>>>();
    for (T typedLog: logs) {
      LogReader log = (LogReader)typedLog;
      // Owner IDs are kept as given, while contact IDs are lowercased, so "Bob" and "bob" under
      // the same owner share one reader list. TreeMap keeps owners and users in sorted order.
      String owner = log.getOwnerID(), user = log.getUserID().toLowerCase(); // contact names are grouped case-insensitively
      Map<String, List<T>> logsOwner;
      List<T> logsUser;
      if (!logsMed.containsKey(owner)) {
        logsMed.put(owner, new TreeMap<String, List<T>>());
      }
      logsOwner = logsMed.get(owner);
      if (!logsOwner.containsKey(user)) {
        logsOwner.put(user, new ArrayList<T>());
      }
      logsUser = logsOwner.get(user);
      logsUser.add(typedLog);
    }
    return logsMed;
  }

  /**
   * Returns a one-level map:<br>
   * user<br>
   *
   * For session-based files.
   */
  @SuppressWarnings("unchecked")
  private static <T> Map<String, List<T>> userTree(List<T> logs) {
    Map<String, List<T>> logsRoot = new TreeMap<String, List<T>>();
    for (T typedLog: logs) {
      LogReader log = (LogReader)typedLog;
      // Unlike ownerUserTree, user IDs here are not lowercased, so case variants of a user stay in
      // separate groups.
      String user = log.getUserID();
      List<T> logsUser;
      if (!logsRoot.containsKey(user)) {
        logsRoot.put(user, logsUser = new ArrayList());
      }
      else {
        logsUser = logsRoot.get(user);
      }
      logsUser.add(typedLog);
    }
    return logsRoot;
  }

  public static void mergeNaturalMultipass() {
    //first, we sort outputFolders2 to put owner-separating folders first.
    Collections.sort(outputFolders2, new Comparator<LogOutFolder>() {
      public int compare(LogOutFolder o1, LogOutFolder o2) {
        if (o1.usesOwnerSeparation() == o2.usesOwnerSeparation()) return 0;
        else if (o1.usesOwnerSeparation()) return -1;
        else return 1;
      }
    });
    //next, we assemble the outputs
    List<LogOutFolder> sessOutFoldersSep = new Vector<LogOutFolder>();
    List<LogOutFolder> sessOutFoldersNoSep = new Vector<LogOutFolder>();
    List<LogOutFolder> msgOutFolders = new Vector<LogOutFolder>();
    for (LogOutFolder folder: outputFolders2) {
      if (folder.usesSessFormat()) {
        if (folder.usesOwnerSeparation()) {
          sessOutFoldersSep.add(folder);
        }
        else {
          sessOutFoldersNoSep.add(folder);
        }
      }
      else {
        msgOutFolders.add(folder);
      }
    }
    // and merge
    if (!sessOutFoldersSep.isEmpty() || !sessOutFoldersNoSep.isEmpty()) {
      frontEnd.message("Starting merge, for session-based formats: " + sessOutFoldersSep + sessOutFoldersNoSep);

      for (int med=0; med < NUM_MEDIUM; med++) {
        if (!sessOutFoldersSep.isEmpty()) {
          List<SessionReadable> srLogs = new Vector<SessionReadable>();
          Map<String, Map<String, List<SessionReadable>>> srLogsTree;
          for (LogInFolder folder: sourceFolders2) {
            // Readers are created again for each medium and each output group. The separated and
            // unseparated passes read from their own reader objects.
            srLogs.addAll(folder.createSessReaders(med));
          }
          srLogsTree = ownerUserTree(srLogs);
          // logs with owner "*" are added to every owner's readers
          for (String owner : srLogsTree.keySet()) {
            // Owner "*" is never written as an owner of its own. Its logs are only merged into
            // each real owner's matching users below.
            if (owner.equals("*")) continue;
            frontEnd.message("== " + mediumNames[med] + " (" + owner + ") ==");
            for (String user : srLogsTree.get(owner).keySet()) {
              List<SessionReadable> readers = srLogsTree.get(owner).get(user);
              if (srLogsTree.containsKey("*") && srLogsTree.get("*").containsKey(user)) {
                for (SessionReadable log : srLogsTree.get("*").get(user)) {
                  LogReader logr = (LogReader)log;
                  readers.add((SessionReadable)logr.clone()); // needs to be a clone, the shared readers are reused for each owner
                }
              }
              List<SessionWriter> writers = new Vector<SessionWriter>();
             // The first reader's user ID gives the display case for the writers, since the tree
             // key is lowercased.
             String userCase = ((LogReader)readers.get(0)).getUserID();
              for (LogOutFolder outFolder : sessOutFoldersSep) {
                SessionWriter writer = outFolder.getSessWriter(med, owner, userCase);
                if (writer != null) writers.add(writer);
             }
              mergeBySess(readers, writers, userCase);
            }
            frontEnd.message("");
          }
        }
        if (!sessOutFoldersNoSep.isEmpty()) {
          List<SessionReadable> srLogs = new Vector<SessionReadable>();
          Map<String, List<SessionReadable>> srLogsUserRoot;
          for (LogInFolder folder: sourceFolders2) {
            srLogs.addAll(folder.createSessReaders(med));
          }
          srLogsUserRoot = userTree(srLogs);

          frontEnd.message("== " + mediumNames[med] + " (*) ==");
          for (String user: srLogsUserRoot.keySet()) {
            List<SessionReadable> readers = srLogsUserRoot.get(user);
            List<SessionWriter> writers = new Vector<SessionWriter>();
            String userCase = user;
            for (LogOutFolder outFolder : sessOutFoldersNoSep) {
                // Unseparated folders get every owner's sessions for a user in one writer, with
                // "*" passed as the owner.
                SessionWriter writer = outFolder.getSessWriter(med, "*", userCase); // TODO dont like the *, really needs real owner name if possible
                if (writer != null) writers.add(writer);
            }
            mergeBySess(readers, writers, userCase);
          }
          frontEnd.message("");
        }
      }
    }
  }

  /** Merge all supported and relied-on formats into finished logs. */
  public static boolean merge() {
    frontEnd.debug("Input folders:");
    for (LogInFolder folder: sourceFolders2) {
      frontEnd.debug(folder.toString());
    }
    frontEnd.debug("Output folders:");
    for (LogOutFolder folder: outputFolders2) {
      frontEnd.debug(folder.toString());
    }
    // Options are checked, with prompts, before anything is read. A failed check aborts the merge
    // without saving settings.
    if (!checkOptions(true)) { // check options for issues
      frontEnd.error("The merge did not start because of a configuration issue. Please fix the error(s) and try again.");
      return false;
    }
    for (int med=0; med < NUM_MEDIUM; med++) {
        Hashtable<String, Vector<SessionReadable>> userSR = new Hashtable<String, Vector<SessionReadable>>();
        Hashtable<String, Vector<MessageReadable>> userMR = new Hashtable<String, Vector<MessageReadable>>();
        Hashtable<String, Vector<SessionWriter>> userSW = new Hashtable<String, Vector<SessionWriter>>();
        Hashtable<String, Vector<MessageWriter>> userMW = new Hashtable<String, Vector<MessageWriter>>();
        for (LogInFolder folder: sourceFolders2) { // get session log objects
          folder.mapSessReaders(userSR, med);
          folder.mapMsgReaders(userMR, med);
        }
        // Progress counts session users and message users together. Example: 3 of 4 users done
        // gives 100*3/4 = 75. Integer division rounds down.
        int numUsers = userSR.size() + userMR.size();
        int numUsersDone = 0;
        frontEnd.setProgress(0);
        if (numUsers > 0) {
          frontEnd.message("== " + mediumNames[med] + " ==");
          if (userSR.size() > 0) { // if any session log objects were retrieved...
            frontEnd.setStatus("Merging " + mediumNames[med] + " by session...");
            Enumeration<String> userEnum = userSR.keys(); //list of unique user IDs
            Vector<String> userNames = new Vector<String>();
            while (userEnum.hasMoreElements()) {
              String user = userEnum.nextElement();
              userNames.add(user);
              // Each session user gets an empty writer list before the output folders add their
              // writers. That way userSW.get(user) returns a list for every user merged below.
              userSW.put(user, new Vector<SessionWriter>());
            }
            for (LogOutFolder folder: outputFolders2) {
              folder.mapSessWriters(userSW, med); // create session writer objects
            }
            // Users are merged in sorted order rather than Hashtable order, so output and progress
            // order are repeatable.
            Collections.sort(userNames);
            int users = userNames.size(); // loop begins
            //TODO call initMerge callback
            for (int u=0; u < users; u++) {
              String user = userNames.elementAt(u);
              mergeBySess(userSR.get(user), userSW.get(user), user); //this fn can "take a while"
              //TODO call processingLog callback
              numUsersDone++;
              frontEnd.setProgress(100*numUsersDone/numUsers);
            }
          }
          if (userMR.size() > 0) {
              // REFACTOR
            frontEnd.setStatus("Merging " + mediumNames[med] + " by message...");
            Enumeration<String> userEnum = userMR.keys(); //list of unique user IDs
            Vector<String> userNames = new Vector<String>();
            while (userEnum.hasMoreElements()) {
              String user = userEnum.nextElement();
              userNames.add(user);
              userMW.put(user, new Vector<MessageWriter>());
            }
            Collections.sort(userNames);
            int users = userNames.size(); // loop begins
            //TODO call initMerge callback
            for (int u=0; u < users; u++) {
              String user = userNames.elementAt(u);
              mergeByMsg(userMR.get(user), userMW.get(user), med, user);
              //TODO call processingLog callback
              numUsersDone++;
            }
          }
          frontEnd.message("");
        }
    }
    // Settings are saved after the merge, so nicknames entered during it persist to immerge.ini.
    frontEnd.message("Saving settings to " + settingsINI.getFileName());
    settingsINI.save(); // save immerge.ini
    return true; // successful
  }

  /** Merge session-based logs **/
  static void mergeBySess(List<SessionReadable> inputs, List<SessionWriter> outputs, String desc) { // TODO which list type will this print out nicer/more usefully?
    frontEnd.message(desc + ": merging " + inputs.size() + " files...");
    int numFiles = inputs.size();
    int sessions = 0;
    int numDupes = 0;
    int numNew = 0;
    int numMinus = 0;
    int numMinusDupes = 0;
    // read from each input and sort sessions by date (& priority if resolvable)
    for (int i=0; i < inputs.size(); i++) {
      SessionReadable in = inputs.get(i);
      try {
        if (!in.readSession()) {
          // Decrementing i after remove keeps the loop on the element that slid into this index.
          // Readers with no session, or that fail, drop out before sorting.
          inputs.remove(i--);
        }
      }
      catch (IOException e) {
        inputs.remove(i--);
        LogReader log = (LogReader)in;
        frontEnd.error(log.getFile().getPath() + ": Error reading from file on readSession.");
        e.printStackTrace();
      }
    }
    // sort sessions by date (& priority)
    Collections.sort(inputs, srComparator);

    while (inputs.size() > 0) {
      Vector<Session> dupes;
      Session bestSess; // session with highest priority from source files
      // Lower priority numbers win when dates are equal. This matches the tie-break in
      // SRComparator.
      int bestPriority; // the priority that it was read from (lowest #: read from most important desc.)
      boolean retry;
      sessions++;

      SessionReadable log = inputs.get(0);
      
      if (log.getSession().getDate().equals(DATE_UNKNOWN)) numMinus++;

      dupes = new Vector<Session>();
      dupes.add(log.getSession());
      bestSess = log.getSession();
      bestPriority = log.getPriority();
      for (int i=1; i < inputs.size(); i++) {
        SessionReadable olog = inputs.get(i);
        // Sessions are sorted by date, so any later input starting within 2000 ms of the head
        // session (delta from 0 to 2000) counts as the same session. Example: head at 10:00:00.000
        // and another at 10:00:01.500 gives delta 1500, a duplicate; at 10:00:02.001 the delta is
        // 2001, and because the list is sorted, no later input can match either.
        long delta = olog.getSession().getDate().getTime() - log.getSession().getDate().getTime();
        // Inputs whose dates are DATE_UNKNOWN all carry the same date, so they have delta 0 to
        // each other and collapse into one session. The warning at the end of the merge reports
        // this case.
        if (delta <= 2000) {
          //input is dupe and it has unknown dates...
          if (log.getSession().getDate().equals(DATE_UNKNOWN)) {
            numMinusDupes++;
          }
          if (olog.getPriority() < bestPriority) {
            bestPriority = olog.getPriority();
            bestSess = olog.getSession();
          }
          dupes.add(olog.getSession());
          numDupes++;
          //prepare for the next file...
          try {
            if (!olog.readSession()) {
              inputs.remove(i--);
            }
          }
          catch (IOException e) {
            inputs.remove(i--);
            LogReader ologr = (LogReader)olog;
            frontEnd.error(ologr.getFile().getPath() + ": Error reading session from file. Removing from input.");
          }
        }
        else break;
      }
      // now copy the best session to all output files
      if (dupes.size() != numFiles) numNew++;
      // This iterates over a copy because a writer that fails and is skipped is removed from
      // outputs inside the loop. Removing it from the list being iterated would throw
      // ConcurrentModificationException.
      for (SessionWriter out : new Vector<SessionWriter>(outputs)) {
        Session origSess = null;
        // A duplicate whose original format equals this writer's format is written in preference
        // to bestSess. This only happens when the best source is not priority 0.
        if (dupes.size() > 1 && bestPriority > 0) {
          findOrig: {
            for (Session sess: dupes) { // if there is an import matching the output format, use that specific import rather than improve on it.
              if (sess.getOriginalFormat() == out.getFormat()) {
                origSess = sess;
                break findOrig;
              }
            }
          }
        }
        retry = false; // TODO refactor cuz this is showing on a number of methods.
        do {
          try {
            if (origSess != null)
              out.writeSession(origSess);
            else
              out.writeSession(bestSess);
          }
          catch (IOException e) {
            retry = frontEnd.errorPrompt(out.getFile().getPath() +
                ": Error writing session to file. " + e.toString() +
                " - Retry?");
            if (!retry) {
              frontEnd.message("Skipping the output file.");
              outputs.remove(out);
              // The close loop below no longer sees this writer, so it is closed here.
              try {
                out.close();
              }
              catch (IOException e2) {
                frontEnd.error(out.getFile().getPath() + ": Error closing file. File may be truncated.");
              }
            }
          }
        }
        while (retry);
      }
      /// done with the first log in the list, read next log
      retry = false;
      // retry is never set to true in this loop, so the read runs once. A read failure removes the
      // head reader.
      do {
        try {
          if (!log.readSession()) {
            inputs.remove(0);
          }
        }
        catch (IOException e) {
          LogReader logr = (LogReader)log;
          frontEnd.error(logr.getFile().getPath() + ": Error reading session from file. Removing from input.");
          inputs.remove(0);
        }
      }
      while (retry);
      // refresh list order
      Collections.sort(inputs, srComparator);
    }
    // done, make sure all the writers were closed
    for (SessionWriter out: outputs) {
      try {
        out.close();
      }
      catch (IOException e) {
        frontEnd.error(out.getFile().getPath() + ": Error closing file. WTF? File may be truncated.");
        e.printStackTrace();
      }
    }
    frontEnd.message("  Done. " + sessions + " sessions, " + numDupes + " duplicates, " + numNew + " new.");
    if (numMinus > 0) {
      frontEnd.warn("Kept " + numMinus + " sessions with unknown date, an additional " + numMinusDupes + " may have been incorrectly dropped as duplicates.");
    }
  }

  /** Merge non-session-based logs */
  static void mergeByMsg(Vector<MessageReadable> inputs, Vector<MessageWriter> outputs, int medium, String user) {;}

  /* "static inner classes" */

  /** Comparator to sort SessionReadable objects by date. */
  private static class SRComparator implements Comparator<SessionReadable> {
    public int compare(SessionReadable log1, SessionReadable log2) {
      int cmp = 0;
      try {
        cmp = log1.getSession().getDate().compareTo(log2.getSession().getDate());
        // Priority breaks date ties, so the lower-numbered (preferred) source sorts first among
        // identical dates. Subtraction assumes priorities are small enough not to overflow an int.
        if (cmp == 0) cmp = log1.getPriority() - log2.getPriority(); //priority in source data available
        return cmp;
      }
      catch (NullPointerException e) {
        System.out.println(log1.getClass() + " " + log2.getClass());
        System.out.println((log1.getSession() == null?"null ":"ok ") + (log1.getSession().getDate() == null?"null ":"ok ") + (log2.getSession() == null?"null ":"ok ") + (log2.getSession().getDate() == null?"null ":"ok "));
        throw e;
      }
    }
  }
  
  static class IMmergeOptions implements HasOptions {
    /**
     * Option definitions are static and shared by all instances. Only the values map belongs to
     * each instance.
     */
    private static List<Option> optionDefs = new Vector<Option>();
    private Map<String, Object> options = new HashMap<String, Object>();
    static {
      optionDefs.add(new StrOption(Option.Scope.GLOBAL, "charset", "Default Character Set"));
    }
    public IMmergeOptions() {
      Map<String, Object> options = getOptions();
      // The charset starts as the platform default, and setOptions passes it on to LogReader right
      // away.
      options.put("charset", Charset.defaultCharset().toString());
      setOptions(options);
    }
    public List<Option> getOptionDefs() {
      return optionDefs;
    }
    public Map<String, Object> getOptions() {
      return options;
    }
    public void setOptions(Map<String, Object> options) {
      Object value = options.get("charset");
      // An empty charset is stored as null in LogReader.defaultCharsetName. Any other value is
      // passed on as given.
      if ("".equals(value))
        LogReader.defaultCharsetName = null;
      else
        LogReader.defaultCharsetName = (String)value;
      // The given map is kept by reference, so later changes through getOptions() affect this
      // instance.
      this.options = options;
    }
  }

}
