package net.melvora.immerge.swingGUI;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

import net.melvora.immerge.LogFolder;
import net.melvora.immerge.Option;
import net.melvora.immerge.Plugin;

/**
 * Options dialog for a given input or output log folder existing in the
 * running program instance ({@link AddWindow}). This is wired with a FolderItem
 * for displaying in the JList in the main window.
 */
public class FolderOptionsDialog extends JOptionsDialog {
    
    LogFolder logFolder;
    FolderOptionsPanel optionsPanel;
    boolean isInput;
    Plugin plugin;
    private List<Option> optionDefs;
    private Map<String, JComponent> optionComponents;

    FolderOptionsDialog(Frame parent, FolderItem folderItem, boolean isInput) {
        super(parent, "Edit " + folderItem.logFolder.getAbbrev() + (isInput?" Input":" Output") + " Folder", true);
        logFolder = folderItem.logFolder;
        // optionsPanel has no initializer, so it keeps the value initBodyPane gave it during the
        // superclass constructor. Adding "= null" would wipe it before this line runs.
        optionsPanel.logFolder = logFolder;
        this.isInput = isInput;
        this.plugin = folderItem.pluginItem.plugin;
        setResizable(false);
        setDialogProperties(1073741824, false);
		setDefaultCloseOperation(
				WindowConstants.DISPOSE_ON_CLOSE);

		// Add options dialog GUI components specific to the plugin.
		optionDefs = logFolder.getOptionDefs();
		optionComponents = OptionsDialogHelper.setupOptionsUI(
				optionDefs,
				optionsPanel.specOptionsPanel,
				Option.Scope.INSTANCE,
				folderItem.pluginItem.options);
		pack();
		setLocationRelativeTo(parent);
    }

	@Override
	protected Container initBodyPane() {
    	optionsPanel = new FolderOptionsPanel();
    	return optionsPanel;
	}
    
	/**
	 * toModel true copies the UI into the folder and repaints the list so the new path shows.
	 * False loads the folder into the UI.
	 */
	@Override
	protected void updateData(boolean toModel) {
		if (toModel) {
			// UI components > model

			// Set log folder dir.
			logFolder.setDir(new File(optionsPanel.folderText.getText()));
			MainWindow mainWin = (MainWindow) getParent();
			if (isInput) {
				mainWin.inputJList.repaint();
			} else {
				mainWin.outputJList.repaint();
			}

			Map<String, Object> map = logFolder.getOptions();
			OptionsDialogHelper.fromUItoMap(optionDefs,optionComponents,map);

			if (optionComponents.get(OptionsDialogHelper.S_USE_CLASS) != null) {
				Boolean prev = (Boolean) map.get(OptionsDialogHelper.S_USE_CLASS);
				JCheckBox check = (JCheckBox) optionComponents.get(OptionsDialogHelper.S_USE_CLASS);
				boolean useClass = check.isSelected();
				map.put(OptionsDialogHelper.S_USE_CLASS, useClass);

				// Following is changed only on an actual switch, so a folder is never added twice.
				// A null previous value is treated as unknown and always leads to an add or a
				// remove.
				if (useClass && (prev == null || !prev)) {
					// Switch to receiving class options events.
					plugin.addFollowingInstance(logFolder);
				} else if (!useClass && (prev == null || prev)) {
					// Switch to ignoring class options events.
					plugin.removeFollowingInstance(logFolder);
				}
			}

			logFolder.setOptions(map);

		} else {
			// Model > UI components

			optionsPanel.formatTextField.setText(logFolder.getClass().getSimpleName());
			optionsPanel.folderText.setText(logFolder.getPath());

			Map<String, Object> map = logFolder.getOptions();
			OptionsDialogHelper.fromMapToUI(optionDefs,optionComponents,map);

			JCheckBox checkbox = (JCheckBox)optionComponents.get(OptionsDialogHelper.S_USE_CLASS);
			if (checkbox != null) {
				Boolean useClassOptions = (Boolean)map.get(OptionsDialogHelper.S_USE_CLASS);
				// A missing value means true, matching addToList.
				boolean useClass = useClassOptions == null || useClassOptions;
				checkbox.setSelected(useClass);
				// Shared options are editable only while the folder is not following class
				// options.
				OptionsDialogHelper.enableSharedOptions(!useClass,optionComponents,optionDefs);
			}
		}
	}

	/**
	 * (Override to ensure data is up to date when dialog is displayed.)
	 */
	@Override
	public void setVisible(boolean b) {
		// This also runs when hiding, so unapplied edits are discarded and reloaded from the
		// folder.
		updateData(false);
		super.setVisible(b);
	}

}
