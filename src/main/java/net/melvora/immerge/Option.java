package net.melvora.immerge;

/**
 * One configurable setting. Its scope decides where the value is stored.
 */
public abstract class Option {

	public static enum Scope {
		/** Class-level setting */
		CLASS,
		/** Log folder-instance-level setting */
		INSTANCE,
		/** Log folder-instance-level if it follows its plugin, class-level if it does not */
		CLASS_INSTANCE,
		/** IMmerge-level setting */
		GLOBAL,
		/** Log folder-instance-level settting, indicating the IMmerge object follows the plugin */
		GLOBAL_INSTANCE,
		/** Plugin-level setting that takes the global options while its plugin follows them */
		GLOBAL_PLUGIN,
	}

	String name;
	String label;
	String hint;
	Scope scope;
	/**
	 * Defaults to false.
	 */
	boolean required;

	/**
	 *
	 * @param scope
	 * @param keyName short, internal key
	 * @param label prefixed to any prompts
	 */
	Option(Scope scope, String keyName, String label) {
		this.name = keyName;
		this.scope = scope;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public Option setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public String getHint() {
		return hint;
	}

	public Option.Scope getScope() {
		return scope;
	}

	/**
	 * Equivalent to option.setRequired(true).
	 */
	public Option setRequired() {
		return this.setRequired(true);
	}

	public Option setRequired(boolean isReq) {
		this.required = isReq;
		return this;
	}

	public boolean isRequired() {
		return required;
	}
}
