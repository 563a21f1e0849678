/*
 * Holds an integer option with a default value and inclusive bounds, and attaches an input
 * verifier that accepts a value only when it lies within those bounds.
 */
package net.melvora.immerge;

public class IntOption extends Option
{
	int def;
	/**
	 * The bounds start at the full int range, so until setMin or setMax is called the default
	 * verifier accepts any non-null value.
	 */
	int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
	GenericInputVerifier<Integer> verifier;
	IntOption(Scope scope, String keyName, String label)
	{
		super(scope, keyName, label);
		useDefaultVerifier();
	}
	IntOption(Scope scope, String keyName, String label, int defaultVal)
	{
		super(scope, keyName, label);
		this.def = defaultVal;
		useDefaultVerifier();
	}
	void setDefault(int def)
	{
		this.def = def;
	}
	IntOption setMin(int minimum)
	{
		this.min = minimum;
		return this;
	}
	IntOption setMax(int maximum)
	{
		this.max = maximum;
		return this;
	}
	public int getDefault() 
	{
		return this.def;
	}
	public void setInputVerifier(GenericInputVerifier<Integer> intVerifier)
	{
		this.verifier = intVerifier;
	}
	public GenericInputVerifier<Integer> getInputVerifier()
	{
		return verifier;
	}
	public void useDefaultVerifier()
	{
		// The verifier reads min and max each time verify runs, so later setMin or setMax calls
		// still take effect on it.
		this.verifier = new GenericInputVerifier<Integer>() 
		{
			@Override
			public boolean verify(Integer input) 
			{
				if (input == null)
						return false;
				int val = input;
				if (min <= val && val<= max)
					return true;
				else
					return false;
			}
		};
	}
	@Override
	public Option setRequired(boolean isReq)
	{
		// A required option gets the bounds verifier back. A non-required one has its verifier set
		// to null.
		if (isReq)
		{
			useDefaultVerifier();
		}
		else
		{
			this.verifier = null;
		}
		return super.setRequired(isReq);
	}
}
