/*
 * Dialog that edits one Plugin's own options, with CLASS as the caller scope, so a GLOBAL_PLUGIN
 * tier may appear behind a "Use Global Options?" checkbox. The constructor builds the rows with
 * OptionsDialogHelper into the panel made by initBodyPane. setVisible reloads values and the
 * inherit flag from the plugin each time, and updateData(true) writes the edited values and the
 * checkbox state back.
 */
package net.melvora.immerge.swingGUI;

import java.awt.Container;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

import net.melvora.immerge.Option;
import net.melvora.immerge.Plugin;

/**
 * Handles the dialog for options for a Plugin subclass
 */
public class PluginOptionsDialog extends JOptionsDialog {

    private PluginOptionsPanel optionsPanel;
    private List<Option> optionDefs;
    private Map<String, JComponent> optionComponents;
    private Plugin plugin;

    PluginOptionsDialog(Frame parent, Plugin plugin, boolean modal) {
        // An input plugin titles the dialog as Input and an output plugin as Output. Any other
        // type gets neither word.
        super(parent,
                plugin.getName() +
                        (plugin.getType() == Plugin.T_INPUT ? " Input" :
                                (plugin.getType() == Plugin.T_OUTPUT ? " Output" : "")) +
                        " Plugin Options", modal);

        setDialogProperties(1073741824, false);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        this.plugin = plugin;

        optionDefs = plugin.getOptionDefs();
        // optionsPanel is assigned only in initBodyPane, so that must have run before this line.
        optionComponents = OptionsDialogHelper.setupOptionsUI(optionDefs, optionsPanel.specOptionsPanel,
                Option.Scope.CLASS, ((MainWindow) parent).globalOptionsDialog /*may be null*/);

        pack();
        setResizable(false);
        // Packing again after setResizable(false) sizes the dialog for its non-resizable frame.
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public void setVisible(boolean b) {
        // Reloads from the plugin on every call, so edits that were not saved are replaced.
        updateData(false);
        setLocationRelativeTo(getParent());
        super.setVisible(b);
    }

    @Override
    protected Container initBodyPane() {
        optionsPanel = new PluginOptionsPanel();
        return optionsPanel;
    }

    @Override
    protected void updateData(boolean toModel) {
        if (toModel) {
            Map<String, Object> map = plugin.getOptions();
            OptionsDialogHelper.fromUItoMap(optionDefs, optionComponents, map);
            // The checkbox exists only when a GLOBAL_PLUGIN option exists; its ticked state
            // becomes the plugin's inherit flag.
            JCheckBox check = (JCheckBox) optionComponents.get(OptionsDialogHelper.S_USE_GLOBAL);
            if (check != null) {
                boolean useGlobal = check.isSelected();
                plugin.setInherit(useGlobal);
            }
            // The same map object is edited and set back, so skipped tiers keep their earlier
            // values.
            plugin.setOptions(map);
        } else {
            //to UI
            Map<String, Object> map = plugin.getOptions();
            OptionsDialogHelper.fromMapToUI(optionDefs, optionComponents, map);
            JCheckBox checkbox = (JCheckBox) optionComponents.get(OptionsDialogHelper.S_USE_GLOBAL);
            if (checkbox != null) {
                boolean useGlobal = plugin.isInherit();
                checkbox.setSelected(useGlobal);
                // Setting the checkbox fires its listener only if the state changes, so the enable
                // state is set here explicitly.
                OptionsDialogHelper.enableShared2(!useGlobal, optionComponents, optionDefs);
            }
        }
    }
}
