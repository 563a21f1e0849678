package net.melvora.immerge;

import java.util.List;
import java.util.Map;

/**
 * The option definitions describe the entries expected in the getOptions and setOptions map.
 */
public interface HasOptions {
	// states what options interface should include
	public List<Option> getOptionDefs();
	public Map<String,Object> getOptions();
	public void setOptions(Map<String,Object> options);
}
