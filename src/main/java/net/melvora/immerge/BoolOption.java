/*
 * Boolean option definition adding a stored default to Option's scope, key and label.
 */
package net.melvora.immerge;

public class BoolOption extends Option {
	// defaults
	boolean def;
	
	// constructors
	BoolOption (Option.Scope scope, String keyName, String label) {
		super(scope, keyName, label);
	}
	/**
	 * Only this constructor sets a default; the other leaves it false.
	 */
	@Deprecated BoolOption (Option.Scope scope, String keyName, String label, boolean defaultVal) {
		super(scope, keyName, label);
		this.def = defaultVal;
	}
	
	// methods
	@Deprecated void setDefault (boolean def) {
		this.def = def;
	}
	@Deprecated public boolean getDefault() {
		return def;
	}
}
