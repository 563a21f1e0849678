package net.melvora.immerge;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class pertains to plugins that have any place in IMmerge's workflow.
 *
 * @param T minimum required type of LogFolder objects supported by this plugin.
 */
public abstract class Plugin<T extends LogFolder> implements HasOptions {
	/**
	 * Values returned by getType().
	 */
	public final static int T_INPUT = 0;
	public final static int T_OUTPUT = 1;
	public final static int T_FILTER = 2;

	/**
	 * Plugin-wide values. Those with CLASS_INSTANCE scope are copied into every follower.
	 */
	private Map<String, Object> options = new HashMap<String, Object>();

	/**
	 * Instances that take CLASS_INSTANCE values from this plugin. Adding the same instance twice
	 * is ignored.
	 */
	Set<T> followingInstances = new HashSet<T>();

	/** Whether this plugin follows the global options. */
	private boolean inheritsOptions = false;

	public abstract T newInstance(File dir);

	/**
	 * @param dir logFolder directory
	 * @param followPlugin whether to add the new instance to followingInstances
	 * @return new instance
	 */
	public T newInstance(File dir, boolean followPlugin) {
		T instance = newInstance(dir);

		if (followPlugin)
			this.addFollowingInstance(instance);

		return instance;
	}

	public abstract int getType();

	/* Getters and setters ***********************************************************************/
	public abstract List<Option> getOptionDefs();

	/** Raw options map, some of which are used to set options of log folder objects. */
	public Map<String, Object> getOptions() {
		// The live map. Edits here reach followers only through setOptions().
		return options;
	}

	/** Sets plugin-wide options, and updates log folder instance options where applicable.
	 * @param options
	 */
	public void setOptions(Map<String, Object> options) {
		// Keeps the given map itself. A key absent from it is copied to followers as null.
		this.options = options;

		List<Option> optionDefs = getOptionDefs();
		for (T instance : followingInstances) {
			Map<String, Object> instanceOpts = instance.getOptions();
			for (Option opt : optionDefs) {
				if (opt.getScope() == Option.Scope.CLASS_INSTANCE)
					instanceOpts.put(opt.getName(), options.get(opt.getName()));
			}
			instance.setOptions(instanceOpts);
		}
	}

	/* Wrapper methods to manage following instances *********************************************/
	public boolean addFollowingInstance(T instance) {
		// Values are copied only on the first add, using the instance's own option definitions.
		boolean added = followingInstances.add(instance);
		if (added) {
			List<Option> optionDefs = instance.getOptionDefs();
			Map<String, Object> instanceOpts = instance.getOptions();

			for (Option opt : optionDefs) {
				if (opt.getScope() == Option.Scope.CLASS_INSTANCE)
					instanceOpts.put(opt.getName(), options.get(opt.getName()));
			}
			instance.setOptions(instanceOpts);
		}
		return added;
	}

	/**
	 * Values already copied stay in the instance.
	 */
	public boolean removeFollowingInstance(T instance) {
		return followingInstances.remove(instance);
	}

	public Set<T> getFollowers() {
		return followingInstances;
	}

	/** Check if this plugin follows the global options */
	public boolean isInherit() {
		return inheritsOptions;
	}
	/** Set whether this plugin follows the global options; returns the previous setting */
	public boolean setInherit(boolean inherit) {
		boolean old = inheritsOptions;
		inheritsOptions = inherit;
		return old;
	}

	/* Names and tokens **************************************************************************/
	public abstract String getName();
	public abstract String getCLIToken();

	/**
	 * An alternate token for the Plugin for CLI users.
	 * If both this string and the primary token are not null, getCLITokens() returns both strings
	 * in an array.
	 * @return null for default implementation
	 */
	public String getCLITokenAlt() { return null; }

	/**
	 * @return an array of CLITokens for the Plugin, from getCLIToken() and getCLITokenAlt()
	 */
	public String[] getCLITokens() {
		// An empty alternate token counts as none.
		if (getCLITokenAlt() == null || getCLITokenAlt().length() <= 0)
			return new String[] { getCLIToken() };
		return new String[] { getCLIToken(), getCLITokenAlt() };
	}

	public abstract String getShortName();

	@Override
	public String toString() {
		return getName() + " Plugin";
	}
}
