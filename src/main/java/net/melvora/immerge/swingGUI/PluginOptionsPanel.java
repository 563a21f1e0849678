package net.melvora.immerge.swingGUI;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Body of the plugin and global options dialogs. The option rows are added to specOptionsPanel,
 * one below the other.
 */
class PluginOptionsPanel extends JPanel {
    JPanel specOptionsPanel = new JPanel();

    PluginOptionsPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        specOptionsPanel.setLayout(new BoxLayout(specOptionsPanel, BoxLayout.PAGE_AXIS));
        add(specOptionsPanel, BorderLayout.CENTER);
    }
}
