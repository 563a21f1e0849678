/*
 * A string option whose optional verifier decides which input is accepted. Marking it required
 * installs the shared non-empty verifier, and marking it not required removes any verifier,
 * including one set by hand through setInputVerifier.
 */
package net.melvora.immerge;

public class StrOption extends Option {

	protected final static GenericInputVerifier<String> nonemptyVerifier = new GenericInputVerifier<String>() {
		@Override
		public boolean verify(String checkThisInput) {
			// Null and the empty string fail; any string of one or more characters, even only
			// whitespace, passes.
			return checkThisInput != null && checkThisInput.length() > 0 ;
		}
	};

	
	String def = "";
	GenericInputVerifier<String> verifier = null;
	
	StrOption(Scope scope, String name, String desc) {
		super(scope, name, desc);
		
	}

	@Deprecated
	StrOption(Scope scope, String name, String desc, String def) {
		super(scope, name, desc);
		this.def = def;
		
	}
	
	@Deprecated
	public String getDefault() {
		return def;
	}
	
	public void setInputVerifier(GenericInputVerifier<String> verifier) {
		this.verifier = verifier;
	}
	
	public GenericInputVerifier<String> getInputVerifier() {
		return verifier;
	}
	
	public void useDefaultVerifier() {
		this.verifier = nonemptyVerifier;
	}
	
	/**
	 * The verifier change happens before the parent records the flag, so calling setRequired after
	 * setInputVerifier replaces the custom verifier.
	 */
	@Override
	public Option setRequired(boolean isRequired) {
		if (isRequired) {
			useDefaultVerifier();
		} else {
			this.verifier = null;
		}
		return super.setRequired(isRequired);
	}
	
}
