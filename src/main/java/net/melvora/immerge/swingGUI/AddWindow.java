/*
 * Modal dialog that lets the user pick a log format plugin and a folder, then adds the folder to
 * the main window's input or output list. The constructor chooses the input or output plugin list
 * first, because initComponents builds the format combo box from it. Browse fills the folder field
 * from a directory chooser; Add builds a plugin instance through addToList, wraps it in a
 * FolderItem with its own options dialog, and hides this dialog; Escape and Cancel just hide it.
 */
package net.melvora.immerge.swingGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import net.melvora.immerge.LogFolder;
import net.melvora.immerge.Plugin;

public class AddWindow extends javax.swing.JDialog {
    private boolean isInputFolder;
    
    /** Creates new form AddWindow */
    public AddWindow(java.awt.Frame parent, boolean modal, boolean isInputFolder) {
        super(parent, modal);
        
        this.isInputFolder = isInputFolder;
        if (isInputFolder) {
            // The main window's plugin list is used as the combo box's data, so a selected index
            // also indexes pluginItems.
            pluginItems = (Vector) MainWindow.inputPluginItems;
        } else {
            pluginItems = (Vector) MainWindow.outputPluginItems;
        }

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // escListener is a field initializer, so it has already run when the constructor body
        // reaches this line.
        rootPane.registerKeyboardAction(escListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        initComponents();
    }

    /**
     * Shared with the combo box model; addButtonActionPerformed maps the selected index back into
     * it.
     */
    Vector<PluginItem> pluginItems;
    ActionListener escListener =
            new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    setVisible(false);  // dismiss the dialog
                }
            };

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jFileChooser1 = new javax.swing.JFileChooser();
        logFormatLabel = new javax.swing.JLabel();
        // Built from pluginItems, so pluginItems must be assigned before this method runs.
        logFormatComboBox = new javax.swing.JComboBox(pluginItems);
        folderLabel = new javax.swing.JLabel();
        folderText = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        addButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        jFileChooser1.setDialogType(javax.swing.JFileChooser.CUSTOM_DIALOG);
        // Only directories can be chosen, since a log folder is expected.
        jFileChooser1.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        setTitle("Add " + (isInputFolder?"Input":"Output") + " Log Folder");
        setResizable(false);

        logFormatLabel.setText("Log Format");

        folderLabel.setText("Folder");

        browseButton.setText("Browse...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        addButton.setText("Add");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(logFormatLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(logFormatComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(folderLabel)
                        .addGap(8, 8, 8)
                        .addComponent(folderText, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseButton))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(addButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(logFormatLabel)
                    .addComponent(logFormatComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(folderLabel)
                    .addComponent(folderText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(addButton))
                .addContainerGap())
        );
        
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseButtonActionPerformed
        // Starts the chooser at whatever path is already typed.
        jFileChooser1.setSelectedFile(new File(folderText.getText()));
        int returnval = jFileChooser1.showDialog(this, "Select");
        // A cancelled or closed chooser leaves the text field unchanged.
        if(returnval == JFileChooser.APPROVE_OPTION) {
            folderText.setText(jFileChooser1.getSelectedFile().getPath());
        }
    }//GEN-LAST:event_browseButtonActionPerformed

    
    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        // An empty folder field does nothing and keeps the dialog open.
        if(folderText.getText().length() == 0) return;
        // The parent must be a MainWindow, whose list models receive the new item.
        MainWindow mainWin = (MainWindow) getParent();
        PluginItem item = pluginItems.get(logFormatComboBox.getSelectedIndex());
        // addToList returns true whenever it completes, so the dialog hides after each successful
        // add.
        if(addToList(mainWin, folderText.getText(), item,
                isInputFolder?mainWin.inputListModel:mainWin.outputListModel, isInputFolder)) {
            setVisible(false);
        }
    }//GEN-LAST:event_addButtonActionPerformed
    
    /**
     * Looks up the PluginItem registered for the plugin in the input or output map, then follows
     * the same path as the dialog's Add button.
     */
    static boolean addToList(MainWindow mainWin, String dirName, Plugin plugin, DefaultListModel listModel, boolean isInputFolder) {
        PluginItem pluginItem = isInputFolder?MainWindow.inputPluginMap.get(plugin):MainWindow.outputPluginMap.get(plugin);
        return addToList(mainWin, dirName, pluginItem, listModel, isInputFolder);
    }

    /**
     * Creates a folder instance for dirName, wraps it with a new options dialog and appends it to
     * listModel. The FolderItem is created without options because FolderOptionsDialog reads its
     * folder and plugin item; options are attached before addElement, since FolderItem.toString
     * shows an error label while options is null.
     */
    static boolean addToList(MainWindow mainWin, String dirName, PluginItem pluginItem, DefaultListModel listModel, boolean isInputFolder) {
        Plugin plugin = pluginItem.plugin;
        LogFolder folder = plugin.newInstance(new File(dirName));
        FolderItem item = new FolderItem(folder, null, pluginItem);
        FolderOptionsDialog options = new FolderOptionsDialog(mainWin, item, isInputFolder);
        item.options = options;
        listModel.addElement(item);
        Boolean useClass = (Boolean) folder.getOptions().get(OptionsDialogHelper.S_USE_CLASS);
        // A missing option counts as true, so by default the folder follows changes to the
        // plugin's shared class options.
        if(useClass == null || useClass) {
            plugin.addFollowingInstance(folder);
        }
        return true;
    }
        
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed
    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone test entry: opens an input-folder dialog over a bare frame on the event
        // thread, and closing it ends the JVM.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                AddWindow dialog = new AddWindow(new javax.swing.JFrame(), true, true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel folderLabel;
    private javax.swing.JTextField folderText;
    /**
     * Static, so every AddWindow instance replaces the one chooser in initComponents and all share
     * it.
     */
    static javax.swing.JFileChooser jFileChooser1;
    private javax.swing.JComboBox logFormatComboBox;
    private javax.swing.JLabel logFormatLabel;
    // End of variables declaration//GEN-END:variables
    
}
