/*
 * Base for checks that accept or reject an input of type T.
 */
package net.melvora.immerge;

public abstract class GenericInputVerifier <T> {
	public abstract boolean verify(T input);
}
