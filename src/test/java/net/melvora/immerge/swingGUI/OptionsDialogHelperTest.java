/*
 * Tests that OptionsDialogHelper builds a component map from a plugin's option definitions, fills
 * it from a value map with fromMapToUI, and reads it back with fromUItoMap. Each test first calls
 * setupOptionsUI for one scope, then edits components or checkboxes, and checks which keys reach
 * the target map.
 */
package net.melvora.immerge.swingGUI;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.melvora.immerge.MSNInFolder;
import net.melvora.immerge.Option;
import net.melvora.immerge.TrOutFolder;

import org.junit.Test;

/** Option values going to the dialog components and back. */
public class OptionsDialogHelperTest {

	@Test
	public void valuesGoToTheComponentsAndBackUnlessInherited() {
		List<Option> defs = TrOutFolder.plugin().newInstance(new File("out")).getOptionDefs();
		Map<String, JComponent> ui = OptionsDialogHelper.setupOptionsUI(defs, new JPanel(), Option.Scope.INSTANCE, null);
		Map<String, Object> values = new HashMap<String, Object>(
			Map.of("dispTime", 3, "dispTimeFormat", "[%h]", "useQuery", false, "noTZ", true));
		OptionsDialogHelper.fromMapToUI(defs, ui, values);
		// Index 3 in the combo box matches the integer value 3 passed for dispTime.
		assertEquals(3, ((JComboBox<?>) ui.get("dispTime")).getSelectedIndex());
		assertEquals("[%h]", ((JTextField) ui.get("dispTimeFormat")).getText());

		JCheckBox usePlugin = (JCheckBox) ui.get(OptionsDialogHelper.S_USE_CLASS);
		// With this box ticked, fromUItoMap is expected to write no option values at all.
		usePlugin.setSelected(true);
		((JComboBox<?>) ui.get("dispTime")).setSelectedIndex(1);
		Map<String, Object> back = new HashMap<String, Object>();
		OptionsDialogHelper.fromUItoMap(defs, ui, back);
		assertTrue(back.isEmpty());

		usePlugin.setSelected(false);
		OptionsDialogHelper.fromUItoMap(defs, ui, back);
		// Once the box is cleared, every value comes back, and dispTime reflects the index changed
		// to 1.
		assertEquals(Map.of("dispTime", 1, "dispTimeFormat", "[%h]", "useQuery", false, "noTZ", true), back);
	}

	@Test
	public void useGlobalOptionsLeavesThePluginsGlobalValuesAlone() {
		List<Option> defs = MSNInFolder.plugin().getOptionDefs();
		Map<String, JComponent> ui = OptionsDialogHelper.setupOptionsUI(defs, new JPanel(), Option.Scope.CLASS, null);
		((JTextField) ui.get("ownerID")).setText("me@x.com");
		((JComboBox<?>) ui.get("namePrompt")).setSelectedIndex(2);
		// This is a mutable copy because fromUItoMap puts into it, and a Map.of map would reject
		// that.
		Map<String, Object> values = new HashMap<String, Object>(Map.of("namePrompt", 1));

		((JCheckBox) ui.get(OptionsDialogHelper.S_USE_GLOBAL)).setSelected(true);
		OptionsDialogHelper.fromUItoMap(defs, ui, values);
		// namePrompt keeps 1 rather than the combo's 2 while the global box is ticked, but ownerID
		// is still written.
		assertEquals(Map.of("namePrompt", 1, "ownerID", "me@x.com"), values);

		((JCheckBox) ui.get(OptionsDialogHelper.S_USE_GLOBAL)).setSelected(false);
		OptionsDialogHelper.fromUItoMap(defs, ui, values);
		assertEquals(2, values.get("namePrompt"));
	}
}
