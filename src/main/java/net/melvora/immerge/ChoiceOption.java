/*
 * Option offering a fixed list of choices, optionally paired with a same-length key array; each
 * key maps to its choice's index, and defaults can be set by index or by key.
 */
package net.melvora.immerge;

import java.util.HashMap;
import java.util.Map;

public class ChoiceOption extends Option {
	int def;
	String defKey;
	boolean useKeys;
	String[] choices, keys;
	Map<String,Integer> keyToIdx = new HashMap<String,Integer>();
	
	ChoiceOption (Option.Scope scope, String keyName, String label, String[] choices) {
		super(scope, keyName, label);
		this.useKeys = false;
		this.choices = choices;
	}
	ChoiceOption (Option.Scope scope, String keyName, String label, String[] choices, String[] keys) {
		this(scope, keyName, label, choices);
		if (keys != null) {
			// check the key and choice arrays match up
			if (keys.length != choices.length) {
				IMmerge.frontEnd.error("keys.length does not match choices.length for option definition " + keyName + " (" + label + ")");
				throw new RuntimeException("Can not continue due to ChoiceOption API usage error");
			}
			this.useKeys = true;
			this.keys = keys;
			// use keyToIdx to store map from keys to indices
			for (int i=0; i<keys.length; ++i) {
				String key = keys[i];
				keyToIdx.put(key, i);
			}
		}
	}
	// methods
	@Deprecated ChoiceOption setDefault (int def) {
		this.def = def;
		return this;
	}
	@Deprecated ChoiceOption setDefault (String key) {
		this.defKey = key;
		// An unknown key, or any key when no keys were given, yields null, and unboxing it throws
		// NullPointerException.
		this.def = keyToIdx.get(key);
		return this;
	}
	@Deprecated public int getDefault() {
		return this.def;
	}
	@Deprecated public String getDefaultKey() {
		return this.defKey;
	}
	public String[] getChoices() {
		return choices;
	}
	public boolean isUsingKeys() {
		return useKeys;
	}
	public String[] getKeys() {
		return keys;
	}
	public int getIndexForKey(String key) {
		return keyToIdx.get(key);
	}
}
