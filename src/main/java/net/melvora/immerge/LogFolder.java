package net.melvora.immerge;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LogFolder implements HasOptions
{
	protected File dir;
	protected boolean inheritsOptions = false;
	
	protected LogFolder(File dir)
	{
		this.dir = dir;
	}
	
	@Override
	public abstract List<Option> getOptionDefs();

	private Map<String, Object> options = new HashMap<String, Object>();
	@Override
	public Map<String, Object> getOptions()
	{
		return options;
	}
	/**
	 * The given map is stored as it is, so getOptions returns the caller's map and later edits on
	 * either side are shared.
	 */
	@Override
	public void setOptions(Map<String, Object> options)
	{
		this.options = options;
	}
	
	/** @return the name of the folder itself - not its path. */
	public String getDirName()
	{
		return dir.getName();
	}
	/** @return the full path of the folder (not including the trailing slash). */
	public String getPath()
	{
		return dir.getPath();
	}
	public void setDir(File dir)
	{
		this.dir = dir;
	}
	/** @return the directory containing the logs. */
	public File getDir()
	{
		return dir;
	}
	@Override
	public String toString()
	{
		// dir must be non-null here, unlike in LogReader.toString.
		return "[" + getClass().getSimpleName() + "] " + dir.getPath();
	}
	public String getAbbrev()
	{
		return "Log";
	}
	boolean usesDisplayNames(int medium)
	{
		return false;
	}
	int usesAlternateID()
	{
		return 0;
	}
	abstract boolean usesOwnerSeparation();
	/** @return the plugin this folder belongs to */
	abstract Plugin<? extends LogFolder> getPlugin();

	/** Check if this folder follows its plugin's options */
	public boolean isInherit() {
		return inheritsOptions;
	}
	/** Set whether this folder follows its plugin's options; returns the previous setting */
	@SuppressWarnings("unchecked")
	public boolean setInherit(boolean inherit) {
		boolean old = inheritsOptions;
		if (old != inherit)
		{
			inheritsOptions = inherit;
			if (inherit)
				((Plugin<LogFolder>) getPlugin()).addFollowingInstance(this);
			else
				((Plugin<LogFolder>) getPlugin()).removeFollowingInstance(this);
		}
		return old;
	}
	
}
