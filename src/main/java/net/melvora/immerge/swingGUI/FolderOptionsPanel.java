package net.melvora.immerge.swingGUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.melvora.immerge.LogFolder;

/**
 * Body of a FolderOptionsDialog: the log format and the folder's path above the folder's option
 * rows, which are added to specOptionsPanel.
 */
class FolderOptionsPanel extends JPanel {
    /** The folder being edited. */
    LogFolder logFolder;
    JTextField formatTextField = new JTextField(30);
    JTextField folderText = new JTextField(30);
    JPanel specOptionsPanel = new JPanel();

    FolderOptionsPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        formatTextField.setEditable(false);
        // labels in the first column, the fields taking the rest of the width
        JPanel folderPanel = new JPanel(new GridBagLayout());
        GridBagConstraints label = new GridBagConstraints();
        label.anchor = GridBagConstraints.LINE_START;
        label.insets = new Insets(2, 2, 2, 6);
        GridBagConstraints field = new GridBagConstraints();
        field.gridwidth = GridBagConstraints.REMAINDER;
        field.fill = GridBagConstraints.HORIZONTAL;
        field.weightx = 1;
        field.insets = new Insets(2, 2, 2, 2);
        folderPanel.add(new JLabel("Log Format"), label);
        folderPanel.add(formatTextField, field);
        folderPanel.add(new JLabel("Folder"), label);
        folderPanel.add(folderText, field);
        add(folderPanel, BorderLayout.PAGE_START);

        specOptionsPanel.setLayout(new BoxLayout(specOptionsPanel, BoxLayout.PAGE_AXIS));
        specOptionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        add(specOptionsPanel, BorderLayout.CENTER);
    }
}
