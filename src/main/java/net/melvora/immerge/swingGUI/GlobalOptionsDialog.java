/*
 * Shows the global options in a dialog whose rows are built from globalConfig's option
 * definitions. The base constructor calls initBodyPane, which creates the panel. Only after that
 * does this constructor fill the panel's specOptionsPanel with one component per definition and
 * keep the name-to-component map. updateData copies values between those components and
 * globalConfig's option map in either direction, and setVisible reloads them from the model before
 * each show.
 */
package net.melvora.immerge.swingGUI;

import java.awt.Container;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import net.melvora.immerge.HasOptions;
import net.melvora.immerge.Option;

/**
 * Dialog for the global options of IMmerge (IMmerge.getGlobalConfig()), such as the default
 * character set.
 */
public class GlobalOptionsDialog extends JOptionsDialog {

    /**
     * No initializer on purpose. initBodyPane sets this during super(), and an initializer would
     * run afterwards and overwrite it.
     */
    private PluginOptionsPanel optionsPanel;
    private HasOptions globalConfig;
    private List<Option> optionDefs;
    private Map<String, JComponent> optionComponents;

    GlobalOptionsDialog(Frame parent, boolean modal, HasOptions globalConfig) {
        super(parent, "General Options", modal);
        this.globalConfig = globalConfig;

        optionDefs = globalConfig.getOptionDefs();
        // optionsPanel is already set here, because super() ran initBodyPane.
        optionComponents = OptionsDialogHelper.setupOptionsUI(optionDefs, optionsPanel.specOptionsPanel,
                Option.Scope.GLOBAL, null);

        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public void setVisible(boolean b) {
        // Reloading before each show drops values left in the fields by an earlier Cancel.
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
        Map<String, Object> map = globalConfig.getOptions();
        if (toModel) {
            OptionsDialogHelper.fromUItoMap(optionDefs, optionComponents, map);
            globalConfig.setOptions(map);
        } else {
            OptionsDialogHelper.fromMapToUI(optionDefs, optionComponents, map);
        }
    }
}
