/*
 * Builds and runs the Swing main window of IMmerge: an input and an output list of folder entries,
 * a log tab, a status line with a progress bar, and menus for options, about and test actions. The
 * constructor reads the folder plugins from IMmerge and files each into the static input or output
 * map and list. It adds an options menu item for each plugin, then registers the window with
 * IMmerge.setFrontEnd. Pressing Start copies every list entry into IMmerge and runs
 * IMmerge.merge() in a SwingWorker, whose done() reports the outcome and re-enables Start. The
 * FrontEnd methods can be called from any thread: prompts reach the event thread through
 * invokeAndWait, while message, setStatus and setProgress are queued with invokeLater, and all of
 * them write to the shared log text area.
 */
package net.melvora.immerge.swingGUI;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.melvora.immerge.FrontEnd;
import net.melvora.immerge.ICQHRInFolder;
import net.melvora.immerge.ICQLiteInFolder;
import net.melvora.immerge.IMmerge;
import net.melvora.immerge.LogFolder;
import net.melvora.immerge.LogInFolder;
import net.melvora.immerge.LogOutFolder;
import net.melvora.immerge.MSNInFolder;
import net.melvora.immerge.Plugin;
import net.melvora.immerge.TrInFolder;
import net.melvora.immerge.TrOutFolder;

/**
 * MainWindow is the primary Swing interface to IMmerge. It
 * collects the input and output folders and options, and displays
 * the messages, prompts and progress that IMmerge needs
 * to interact with the user. The merge runs in a SwingWorker
 * so that the GUI stays responsive.
 * 
 * implements interface FrontEnd
 */
public class MainWindow extends JFrame implements FrontEnd {
    /** The date of the version. */
    static String guiVersion = "20100703";
    
    /** An easy way to return the matching PluginItem for an input plugin. */
    static Map<Plugin, PluginItem> inputPluginMap = new HashMap<Plugin, PluginItem>();
    /** An easy way to return the matching PluginItem for an output plugin. */
    static Map<Plugin, PluginItem> outputPluginMap = new HashMap<Plugin, PluginItem>();
    /** The PluginItems of all available input plugins. */
    static List<PluginItem> inputPluginItems = new Vector<PluginItem>();
    /** The PluginItems of all available output plugins. */
    static List<PluginItem> outputPluginItems = new Vector<PluginItem>();
    
    /** This object contains the list that is displayed in the merge panel for input. */
    DefaultListModel inputListModel = new DefaultListModel();
    /** This object contains the list that is displayed in the merge panel for output. */
    DefaultListModel outputListModel = new DefaultListModel();
    
    /** Index for tab containing log info. */
    final static int LOG_TAB_INDEX = 1;
    /** To display the 'add' dialog for input. */
    JDialog inputAddWindow;
    /** To display the 'add' dialog for output. */
    JDialog outputAddWindow;
    JMenuItem[] classOptionMenuItems;
    /** To display the 'global options' dialog. */
    GlobalOptionsDialog globalOptionsDialog = new GlobalOptionsDialog(this, true, IMmerge.getGlobalConfig());
    /** To display the 'about' popup dialog. */
    AboutWindow aboutWindow = new AboutWindow(this, true);
    
    /** Runs the merge in a background thread. */
    SwingWorker mergeSwingWorker;
    
    /** Runs the thread test in a background thread. */
    SwingWorker testSwingWorker;
    
    /**
     * Creates new MainWindow
     * Creates this window, and inits IMmerge.
     */
    public MainWindow() {
        // resetTest only builds the test SwingWorker and touches no component, so it can run
        // before initComponents. It must run before the thread-test Start item is used, because
        // that handler calls execute on testSwingWorker without checking for null.
        resetTest();
        
        // Set up all the GUI parts -- do not touch this
        initComponents();
        
        // Place it in the center of the screen.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // pack() at the end of initComponents has already fixed the window size, which is why
        // centering comes after it. For example, a 1920x1080 screen and a 500x400 window give x =
        // (1920-500)/2 = 710 and y = (1080-400)/2 = 340. A window larger than the screen gets a
        // negative offset.
        Dimension screenSize = toolkit.getScreenSize();
        int x = (screenSize.width - this.getWidth()) / 2;
        int y = (screenSize.height - this.getHeight()) / 2;
        this.setLocation(x, y);

        // Set the log tab to show when edited if not in log tab
        logTextArea.getDocument().addDocumentListener(new DocumentListener() {
            // Only insertions mark the tab. Every write in this class appends text, so each new
            // log line flags unseen output. The Log tab's title is reset to plain 'Log' by
            // mainTabbedPaneStateChanged when that tab is selected.
            public void insertUpdate(DocumentEvent e) {
                if(mainTabbedPane.getSelectedIndex() != LOG_TAB_INDEX)
                    mainTabbedPane.setTitleAt(LOG_TAB_INDEX, "Log *");
            }
            // Removals, such as the Clear button's setText(""), and attribute changes leave the
            // title as it is.
            public void removeUpdate(DocumentEvent e) { }
            public void changedUpdate(DocumentEvent e) { }
        });

        // Read from the plugin manager what options can be entered
        // and add them into the options menu.
        for (final Plugin plugin : IMmerge.getFolderPlugins()) {
            // Create the options menu item.
            final PluginOptionsDialog pluginOptions =
                new PluginOptionsDialog(this, plugin, true);

            // Create the pluginItem to hold it and other data
            PluginItem item = new PluginItem(plugin, pluginOptions);
            // Types other than input and output still get a menu item, titled " Options - " plus
            // the name, but go into no map or list.
            String type = "";

            // put plugin into appropriate map and list, and generate type string
            if(plugin.getType() == Plugin.T_INPUT) {
                // The map is keyed by the Plugin object itself. If getFolderPlugins returned the
                // same plugin twice, the map would keep only the last PluginItem, while the list
                // would hold both.
                inputPluginMap.put(plugin, item);
                inputPluginItems.add(item);
                type = "Input";
            } else if(plugin.getType() == Plugin.T_OUTPUT) {
                outputPluginMap.put(plugin, item);
                outputPluginItems.add(item);
                type = "Output";
            }
            
            // Add this menu item to the options menu.
            JMenuItem menuItem = new JMenuItem(type + " Options" + " - "
                    + plugin.getName());
            // The General Options item is already in optionsMenu from initComponents, so plugin
            // items are appended below it in the order getFolderPlugins returns them. For example,
            // an input plugin named X gets 'Input Options - X'.
            optionsMenu.add(menuItem);

            // Create an action listener to know when it is selected.
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each listener captures the final local pluginOptions of its own loop pass,
                    // so every menu item opens the dialog made for its own plugin.
                    pluginOptions.setVisible(true);
                }
            });
        }
        
        // for add window
        inputAddWindow = new AddWindow(this, true, true);
        // The third argument is true for the input dialog and false for the output one. The test
        // handlers' AddWindow.addToList calls use the same convention: true with inputListModel
        // and false with outputListModel.
        outputAddWindow = new AddWindow(this, true, false);	
        // Both dialogs are centered once here. The Add button handlers center them again before
        // each show, so they follow the main window if it has moved.
        inputAddWindow.setLocationRelativeTo(this);
        outputAddWindow.setLocationRelativeTo(this);
        
        // Initialize the backend; push ourself as the FrontEnd.
        IMmerge.setFrontEnd(this);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings({"unchecked", "serial"})
    private void initComponents() {//GEN-BEGIN:initComponents
        // Every component is created first and configured afterwards; the field declarations near
        // the end of the class hold them. The window's final size comes from pack() at the end of
        // this method.
        jSplitPane1 = new JSplitPane();
        jPanel2 = new JPanel();
        jScrollPane5 = new JScrollPane();
        jList1 = new JList();
        jButton2 = new JButton();
        jToggleButton1 = new JToggleButton();
        jPanel1 = new JPanel();
        jScrollPane4 = new JScrollPane();
        jList2 = new JList();
        testMenu = new JMenu();
        testcase1Menu = new JMenu();
        addICQLiteMenuItem = new JMenuItem();
        addICQHRMenuItem = new JMenuItem();
        addMSNInMenuItem = new JMenuItem();
        addTrInMenuItem = new JMenuItem();
        addTrOutMenuItem = new JMenuItem();
        testThreadMenu = new JMenu();
        testNoThreadMenuItem = new JMenuItem();
        testThreadStartMenuItem = new JMenuItem();
        testThreadCancelMenuItem = new JMenuItem();
        testThreadResetMenuItem = new JMenuItem();
        testFrontEndMenu = new JMenu();
        confirmMenuItem = new JMenuItem();
        customConfirmMenuItem = new JMenuItem();
        promptIntMenuItem = new JMenuItem();
        promptStringMenuItem = new JMenuItem();
        promptStringMenuItem2 = new JMenuItem();
        promptOptionsMenuItem = new JMenuItem();
        jMenuItem1 = new JMenuItem();
        jSeparator1 = new JSeparator();
        messageMenuItem = new JMenuItem();
        warningMenuItem = new JMenuItem();
        errorMenuItem = new JMenuItem();
        errorPromptMenuItem = new JMenuItem();
        debugMenuItem = new JMenuItem();
        mainTabbedPane = new JTabbedPane();
        mergePanel = new JPanel();
        inputFolderPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        inputJList = new JList();
        inAddButton = new JButton();
        inEditButton = new JButton();
        inRemoveButton = new JButton();
        outputFolderPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        outputJList = new JList();
        outAddButton = new JButton();
        outEditButton = new JButton();
        outRemoveButton = new JButton();
        logPanel = new JPanel();
        jScrollPane3 = new JScrollPane();
        logTextArea = new JTextArea();
        logSaveButton = new JButton();
        logClearButton = new JButton();
        bottomPanel = new JPanel();
        startMergeButton = new JButton();
        mergeProgressBar = new JProgressBar();
        cancelMergeButton = new JButton();
        StatusLabel = new JLabel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        optionsMenu = new JMenu();
        jMenuItem4 = new JMenuItem();
        helpMenu = new JMenu();
        contentsMenuItem = new JMenuItem();
        aboutMenuItem = new JMenuItem();

        // jList1 and jList2 each get a read-only model over a fixed array of five strings: getSize
        // reports 5 and getElementAt indexes that array directly.
        jList1.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane5.setViewportView(jList1);

        jButton2.setText("jButton2");

        jToggleButton1.setText("jToggleButton1");

        // jPanel2 puts jList1's scroll pane above a row holding jButton2 and jToggleButton1. Extra
        // width goes to the scroll pane and to the gap between the two buttons.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jButton2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 11, Short.MAX_VALUE)
                        .addComponent(jToggleButton1)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton2)
                    .addComponent(jToggleButton1))
                .addContainerGap())
        );

        // jPanel2 forms the right side of jSplitPane1, and jPanel1 becomes the left side below.
        jSplitPane1.setRightComponent(jPanel2);

        jList2.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane4.setViewportView(jList2);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // jPanel1 holds only jList2's scroll pane, which may grow from a base size of 80 by 171.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 80, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 171, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE))
        );

        jSplitPane1.setLeftComponent(jPanel1);

        // testMenu groups three submenus: loaders for fixed test folders, thread tests, and tests
        // of the FrontEnd dialogs and log messages.
        testMenu.setText("Tests");

        testcase1Menu.setText("Testcase 1");

        addICQLiteMenuItem.setText("Add ICQ Lite");
        // Each listener here only routes the event to a private handler through MainWindow.this,
        // so the behavior lives in the handler bodies further down.
        addICQLiteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.addICQLiteMenuItemActionPerformed(evt);
            }
        });

        testcase1Menu.add(addICQLiteMenuItem);

        addICQHRMenuItem.setText("Add ICQ HR in");
        addICQHRMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.addICQHRMenuItemActionPerformed(evt);
            }
        });

        testcase1Menu.add(addICQHRMenuItem);

        addMSNInMenuItem.setText("Add MSN in");
        addMSNInMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.addMSNInMenuItemActionPerformed(evt);
            }
        });

        testcase1Menu.add(addMSNInMenuItem);

        addTrInMenuItem.setText("Add Trillian in");
        addTrInMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.addTrInMenuItemActionPerformed(evt);
            }
        });

        testcase1Menu.add(addTrInMenuItem);

        addTrOutMenuItem.setText("Add Trillian out");
        addTrOutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.addTrOutMenuItemActionPerformed(evt);
            }
        });

        testcase1Menu.add(addTrOutMenuItem);

        testMenu.add(testcase1Menu);

        testThreadMenu.setText("Thread tests");

        testNoThreadMenuItem.setText("No thread (may hang)");
        testNoThreadMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.testNoThreadMenuItemActionPerformed(evt);
            }
        });

        testThreadMenu.add(testNoThreadMenuItem);

        testThreadStartMenuItem.setText("Thread start");
        testThreadStartMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.testThreadStartMenuItemActionPerformed(evt);
            }
        });

        testThreadMenu.add(testThreadStartMenuItem);

        testThreadCancelMenuItem.setText("Thread cancel");
        testThreadCancelMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.testThreadCancelMenuItemActionPerformed(evt);
            }
        });

        testThreadMenu.add(testThreadCancelMenuItem);

        testThreadResetMenuItem.setText("Thread reset");
        testThreadResetMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.testThreadResetMenuItemActionPerformed(evt);
            }
        });

        testThreadMenu.add(testThreadResetMenuItem);

        testMenu.add(testThreadMenu);

        testFrontEndMenu.setText("Test FrontEnd");

        confirmMenuItem.setText("Confirm");
        confirmMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.confirmMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(confirmMenuItem);

        customConfirmMenuItem.setText("Custom Confirm");
        customConfirmMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.customConfirmMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(customConfirmMenuItem);

        promptIntMenuItem.setText("Prompt Integer");
        promptIntMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.promptIntMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(promptIntMenuItem);

        promptStringMenuItem.setText("Prompt String");
        promptStringMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.promptStringMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(promptStringMenuItem);

        promptStringMenuItem2.setText("Prompt String w/  default");
        promptStringMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.promptStringMenuItem2ActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(promptStringMenuItem2);

        promptOptionsMenuItem.setText("Prompt w/ options");
        promptOptionsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.promptOptionsMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(promptOptionsMenuItem);

        // jMenuItem1 is the 100-choice prompt test, which exercises askChoice with a long list.
        jMenuItem1.setText("Prompt w/ 100 options");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.jMenuItem1ActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(jMenuItem1);

        // The separator splits the prompt tests from the log-message tests below it. Error Prompt
        // sits below it but still returns a boolean answer.
        testFrontEndMenu.add(jSeparator1);

        messageMenuItem.setText("Message");
        messageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.messageMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(messageMenuItem);

        warningMenuItem.setText("Warning");
        warningMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.warningMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(warningMenuItem);

        errorMenuItem.setText("Error");
        errorMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.errorMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(errorMenuItem);

        errorPromptMenuItem.setText("Error Prompt");
        errorPromptMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.errorPromptMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(errorPromptMenuItem);

        debugMenuItem.setText("Debug");
        debugMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.debugMenuItemActionPerformed(evt);
            }
        });

        testFrontEndMenu.add(debugMenuItem);

        // Closing the window ends the JVM, the same as File > Exit, including while a merge worker
        // thread is running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("IMmerge v"+IMmerge.getVersionString());
        // A vertical BoxLayout stacks the tabbed pane over bottomPanel in the order the two are
        // added.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        // An empty 5-pixel border on every side keeps the tabs away from the window edge.
        mainTabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainTabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                MainWindow.this.mainTabbedPaneStateChanged(evt);
            }
        });

        // LINE_AXIS places the input and output panels side by side. The input panel comes first
        // because it is added first.
        mergePanel.setLayout(new BoxLayout(mergePanel, BoxLayout.LINE_AXIS));

        inputFolderPanel.setBorder(BorderFactory.createTitledBorder("Input Log Folders"));
        inputFolderPanel.setToolTipText("abc");

        // The JList views inputListModel directly. Adding or removing FolderItems in the model,
        // whether in removeSelectedFromList or in AddWindow.addToList (which is handed the model),
        // updates the list on screen.
        inputJList.setModel(inputListModel);
        // Three listeners feed three handlers: a double-click opens the entry's options, a
        // selection change toggles Edit and Remove, and Delete removes the selection.
        inputJList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                MainWindow.this.inputJListMouseClicked(evt);
            }
        });
        inputJList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                MainWindow.this.inputJListValueChanged(evt);
            }
        });
        inputJList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                MainWindow.this.inputJListKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(inputJList);

        inAddButton.setText("Add Folder");
        inAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.inAddButtonActionPerformed(evt);
            }
        });

        inEditButton.setText("Edit");
        // Edit and Remove start disabled because the list starts empty with nothing selected.
        // inputJListValueChanged enables them once an entry is selected.
        inEditButton.setEnabled(false);
        inEditButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.inEditButtonActionPerformed(evt);
            }
        });

        inRemoveButton.setText("Remove");
        inRemoveButton.setEnabled(false);
        inRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.inRemoveButtonActionPerformed(evt);
            }
        });

        GroupLayout inputFolderPanelLayout = new GroupLayout(inputFolderPanel);
        inputFolderPanel.setLayout(inputFolderPanelLayout);
        // Horizontally, the scroll pane fills the panel width (preferred 210, no maximum). Remove
        // sits on its own row, with Add and Edit side by side.
        inputFolderPanelLayout.setHorizontalGroup(
            inputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(inputFolderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(inputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                    .addComponent(inRemoveButton)
                    .addGroup(inputFolderPanelLayout.createSequentialGroup()
                        .addComponent(inAddButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(inEditButton)))
                .addContainerGap())
        );
        // Vertically, the list takes all extra height (preferred 157) while the button rows keep
        // their preferred heights, so resizing grows only the list.
        inputFolderPanelLayout.setVerticalGroup(
            inputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, inputFolderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(inputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(inEditButton)
                    .addComponent(inAddButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(inRemoveButton)
                .addContainerGap())
        );

        mergePanel.add(inputFolderPanel);

        outputFolderPanel.setBorder(BorderFactory.createTitledBorder("Output Log Folders"));
        outputFolderPanel.setToolTipText("Add the places where you want the merged files to come out.");

        // As with the input list, outputJList shows outputListModel directly, so model changes
        // made elsewhere appear at once.
        outputJList.setModel(outputListModel);
        outputJList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                MainWindow.this.outputJListMouseClicked(evt);
            }
        });
        outputJList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                MainWindow.this.outputJListValueChanged(evt);
            }
        });
        outputJList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                MainWindow.this.outputJListKeyPressed(evt);
            }
        });
        jScrollPane2.setViewportView(outputJList);

        outAddButton.setText("Add Folder");
        outAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.outAddButtonActionPerformed(evt);
            }
        });

        outEditButton.setText("Edit");
        // This mirrors the input side: outputJListValueChanged enables Edit and Remove once an
        // output entry is selected.
        outEditButton.setEnabled(false);
        outEditButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.outEditButtonActionPerformed(evt);
            }
        });

        outRemoveButton.setText("Remove");
        outRemoveButton.setEnabled(false);
        outRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.outRemoveButtonActionPerformed(evt);
            }
        });

        GroupLayout outputFolderPanelLayout = new GroupLayout(outputFolderPanel);
        outputFolderPanel.setLayout(outputFolderPanelLayout);
        outputFolderPanelLayout.setHorizontalGroup(
            outputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(outputFolderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(outputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                    .addComponent(outRemoveButton)
                    .addGroup(outputFolderPanelLayout.createSequentialGroup()
                        .addComponent(outAddButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(outEditButton)))
                .addContainerGap())
        );
        // The input panel aligns its Add and Edit row on trailing edges, while this row aligns on
        // baselines. Both panels keep Remove on its own row below.
        outputFolderPanelLayout.setVerticalGroup(
            outputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, outputFolderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(outputFolderPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(outAddButton)
                    .addComponent(outEditButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(outRemoveButton)
                .addContainerGap())
        );

        mergePanel.add(outputFolderPanel);

        // Merge is added first and Log second, so the Log tab has index 1, the value LOG_TAB_INDEX
        // depends on. Reordering the addTab calls would make setTitleAt rename a different tab.
        mainTabbedPane.addTab("Merge", mergePanel);

        logTextArea.setColumns(20);
        // The area is not editable, so the log changes only through this class's append and
        // setText calls. Word wrap and the monospaced font keep long lines, such as stack traces
        // passed to debug, inside the visible width and in readable columns.
        logTextArea.setEditable(false);
        logTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        logTextArea.setLineWrap(true);
        logTextArea.setRows(5);
        logTextArea.setWrapStyleWord(true);
        jScrollPane3.setViewportView(logTextArea);

        logSaveButton.setText("Save");
        logSaveButton.setEnabled(false);

        logClearButton.setText("Clear");
        logClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.logClearButtonActionPerformed(evt);
            }
        });

        GroupLayout logPanelLayout = new GroupLayout(logPanel);
        logPanel.setLayout(logPanelLayout);
        logPanelLayout.setHorizontalGroup(
            logPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(logPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(logPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
                    .addGroup(logPanelLayout.createSequentialGroup()
                        .addComponent(logSaveButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(logClearButton)))
                .addContainerGap())
        );
        logPanelLayout.setVerticalGroup(
            logPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, logPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
                .addGap(11, 11, 11)
                .addGroup(logPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(logSaveButton)
                    .addComponent(logClearButton))
                .addContainerGap())
        );

        mainTabbedPane.addTab("Log", logPanel);

        getContentPane().add(mainTabbedPane);

        // The height cap keeps the vertical BoxLayout from giving the bottom panel extra space, so
        // the tabs take all growth.
        bottomPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 75));

        startMergeButton.setText("Start Merge");
        startMergeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.startMergeButtonActionPerformed(evt);
            }
        });

        cancelMergeButton.setText("Cancel");
        // Cancel is enabled only between a Start click and the worker's done(), so
        // mergeSwingWorker is always set when cancelMergeButtonActionPerformed runs.
        cancelMergeButton.setEnabled(false);
        cancelMergeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.cancelMergeButtonActionPerformed(evt);
            }
        });

        // Text made of spaces gives the label a text-height preferred size, so its row in the
        // bottom panel is reserved before the first status arrives. An empty label would report no
        // text height.
        StatusLabel.setText("   ");

        GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        // Start keeps a fixed width of 97 pixels and Cancel its preferred width. The progress bar
        // and status label share the remaining column, with the bar growing from 301 pixels.
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(startMergeButton, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelMergeButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(mergeProgressBar, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)
                    .addComponent(StatusLabel))
                .addContainerGap())
        );
        // Vertically, the status label sits above the progress bar, and the two buttons align to
        // the bottom of that column. The growable trailing gap keeps everything at the top of the
        // height-capped bottom panel.
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(startMergeButton)
                        .addComponent(cancelMergeButton))
                    .addGroup(GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
                        .addComponent(StatusLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mergeProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(bottomPanel);

        fileMenu.setText("File");
        fileMenu.setToolTipText("");

        openMenuItem.setText("Load Profile");
        openMenuItem.setEnabled(false);
        fileMenu.add(openMenuItem);

        saveMenuItem.setText("Save Profile");
        saveMenuItem.setEnabled(false);
        fileMenu.add(saveMenuItem);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.exitMenuItemActionPerformed(evt);
            }
        });

        fileMenu.add(exitMenuItem);

        fileMenu.setText("File");
        // The bar holds File, Options and Help in that order. The constructor later appends the
        // plugin items to optionsMenu after this method has built it.
        menuBar.add(fileMenu);

        optionsMenu.setText("Options");

        // General Options opens globalOptionsDialog, which is created at field initialization from
        // IMmerge.getGlobalConfig(), before the constructor body runs.
        jMenuItem4.setText("General Options");
        jMenuItem4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.jMenuItem4ActionPerformed(evt);
            }
        });

        optionsMenu.add(jMenuItem4);

        menuBar.add(optionsMenu);

        helpMenu.setText("Help");

        contentsMenuItem.setText("Contents");
        contentsMenuItem.setEnabled(false);
        helpMenu.add(contentsMenuItem);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MainWindow.this.aboutMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // pack() sizes the frame to the preferred sizes the layouts above report; the
        // constructor's centering reads that size.
        pack();
    }//GEN-END:initComponents

    /**
     * This runs on every tab switch, but only arriving on the log panel resets its title. Together
     * with the constructor's document listener, the star therefore shows only for log text added
     * while another tab was showing.
     */
    private void mainTabbedPaneStateChanged(ChangeEvent evt) {//GEN-FIRST:event_mainTabbedPaneStateChanged
        if(mainTabbedPane.getSelectedComponent() == logPanel)
            mainTabbedPane.setTitleAt(LOG_TAB_INDEX, "Log");
    }//GEN-LAST:event_mainTabbedPaneStateChanged

    private void logClearButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_logClearButtonActionPerformed
        // Clearing is a removal, so the constructor's insert-only listener leaves the tab title
        // alone.
        logTextArea.setText("");
    }//GEN-LAST:event_logClearButtonActionPerformed

    private void exitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        // Ends the JVM at once with status 0. A merge still running in its worker thread stops
        // with it.
        System.exit(0);
    }//GEN-LAST:event_exitMenuItemActionPerformed

    private void inAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_inAddButtonActionPerformed
        // set visible; if something is chosen it will be added to list model
        inputAddWindow.setLocationRelativeTo(this);
        inputAddWindow.setVisible(true);
    }//GEN-LAST:event_inAddButtonActionPerformed

    /**
     * This needs a selection, and inputJListValueChanged enables Edit only while one exists. With
     * several entries selected, getSelectedValue returns the first, so only that entry's options
     * dialog opens.
     */
    private void inEditButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_inEditButtonActionPerformed
        // get current list item; set visible option dialog
        FolderItem folderItem = (FolderItem)(inputJList.getSelectedValue());
        folderItem.options.setVisible(true);
    }//GEN-LAST:event_inEditButtonActionPerformed

    private void inRemoveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_inRemoveButtonActionPerformed
        // frontend and backend
        removeSelectedFromList(inputJList, inputListModel, inRemoveButton);
    }//GEN-LAST:event_inRemoveButtonActionPerformed

    private void inputJListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_inputJListMouseClicked
        // check if double click
        if(evt.getClickCount() == 2) {
            // A double-click opens the same options dialog as Edit. It checks for null itself
            // because a double-click can arrive while nothing is selected.
            FolderItem folderItem = (FolderItem)(inputJList.getSelectedValue());
            // the list may be empty
            if(folderItem != null)
                folderItem.options.setVisible(true);
        }
    }//GEN-LAST:event_inputJListMouseClicked

    private void inputJListKeyPressed(KeyEvent evt) {//GEN-FIRST:event_inputJListKeyPressed
        // Delete does the same as Remove through removeSelectedFromList. With nothing selected,
        // that method returns without changing anything.
        if(evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // frontend and backend
            removeSelectedFromList(inputJList, inputListModel, inRemoveButton);
        }
    }//GEN-LAST:event_inputJListKeyPressed

    private void inputJListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_inputJListValueChanged
        // JList sends intermediate events while a selection is dragged or extended; those are
        // skipped and only the final selection counts. Edit and Remove are always enabled or
        // disabled together.
        if(!evt.getValueIsAdjusting()) {
            // getSelectedIndex returns -1 exactly when nothing is selected, for example after the
            // last entry has been removed.
            if(inputJList.getSelectedIndex() == -1) {
                inRemoveButton.setEnabled(false);
                inEditButton.setEnabled(false);
            } else {
                inRemoveButton.setEnabled(true);
                inEditButton.setEnabled(true);
            }
        }
    }//GEN-LAST:event_inputJListValueChanged

    private void outAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_outAddButtonActionPerformed
        // set visible; if something is chosen it will be added to list model
        outputAddWindow.setLocationRelativeTo(this);
        outputAddWindow.setVisible(true);
    }//GEN-LAST:event_outAddButtonActionPerformed

    private void outEditButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_outEditButtonActionPerformed
        // get current list item; set visible option dialog
        FolderItem folderItem = (FolderItem)(outputJList.getSelectedValue());
        // As on the input side, Edit is enabled only while an output entry is selected, and with
        // several selected the first one's dialog opens.
        folderItem.options.setVisible(true);
    }//GEN-LAST:event_outEditButtonActionPerformed

    private void outRemoveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_outRemoveButtonActionPerformed
        // frontend and backend
        removeSelectedFromList(outputJList, outputListModel, outRemoveButton);
    }//GEN-LAST:event_outRemoveButtonActionPerformed

    private void outputJListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_outputJListMouseClicked
        // check if double click
        if(evt.getClickCount() == 2) {
            // The null check covers a double-click that arrives with no output entry selected.
            FolderItem folderItem = (FolderItem)(outputJList.getSelectedValue());
            // the list may be empty
            if(folderItem != null)
                folderItem.options.setVisible(true);
        }
    }//GEN-LAST:event_outputJListMouseClicked

    private void outputJListKeyPressed(KeyEvent evt) {//GEN-FIRST:event_outputJListKeyPressed
        // The Delete key on the output list calls the same removal routine as the output Remove
        // button.
        if(evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // frontend and backend
            removeSelectedFromList(outputJList, outputListModel, outRemoveButton);
        }
    }//GEN-LAST:event_outputJListKeyPressed

    private void outputJListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_outputJListValueChanged
        if(!evt.getValueIsAdjusting()) {
            // Only the settled selection counts. -1 disables both output buttons together, and any
            // selection enables both.
            if(outputJList.getSelectedIndex() == -1) {
                outRemoveButton.setEnabled(false);
                outEditButton.setEnabled(false);
            } else {
                outRemoveButton.setEnabled(true);
                outEditButton.setEnabled(true);
            }
        }
    }//GEN-LAST:event_outputJListValueChanged

    /**
     * message and setStatus queue their log lines on the event queue. Although this handler runs
     * on the event thread, the lines appear after it returns, in the order they were queued.
     */
    private void startMergeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_startMergeButtonActionPerformed
        message("Merge started on "+new Date());
        setStatus("Initializing...");
        
        // start IMmerge with no folders
        IMmerge.clearFolders();
        
        // put all running instances from lists in here
        for(int i=0; i < inputListModel.getSize(); i++) {
            // Entries go to IMmerge in list order, so the backend's folder order matches the
            // top-to-bottom order on screen. clearFolders runs first, so each Start rebuilds the
            // folder set from the lists instead of adding to the previous run's folders.
            FolderItem item = (FolderItem)inputListModel.get(i);
            // The cast requires every input entry to hold a LogInFolder, just as output entries
            // are cast to LogOutFolder below. Empty lists add nothing, and the worker is still
            // started.
            IMmerge.addSourceFolder2((LogInFolder)item.logFolder);
        }
        
        for(int i=0; i < outputListModel.getSize(); i++) {
            FolderItem item = (FolderItem)outputListModel.get(i);
            IMmerge.addOutputFolder2((LogOutFolder)item.logFolder);
        }

        // A new worker is made on every Start because a SwingWorker runs doInBackground at most
        // once. Start stays disabled until the previous worker has finished, so the old one is
        // done when it is replaced here.
        mergeSwingWorker = new SwingWorker() {
            // caught and success are written on the worker thread and read in done() on the event
            // thread. Without a cancel, done() runs only after doInBackground has returned, so it
            // sees their final values.
            Exception caught;
            boolean success;
            // After a cancel, done() runs at once while IMmerge.merge() may still be running, so
            // Start is enabled again only when both have happened; finished counts them on the
            // event thread. A merge that has not started by then sees the cancel and never runs.
            volatile boolean started;
            int finished;

            @Override
            protected Object doInBackground() {
                // started is set before the cancel check. That way done() knows a worker that
                // entered doInBackground still owes the increment its finally block posts.
                started = true;
                try {
                    // A cancel that arrives after the thread starts but before merge begins
                    // returns here, and the finally block still posts its increment.
                    if (isCancelled())
                        return null;
                    // SwingWorker has no setStatus or message, so these calls reach MainWindow's
                    // methods. Both queue onto the event thread.
                    setStatus("Starting thread...");
                    // merge() holds this worker thread for the whole run. Any FrontEnd call it
                    // makes on this thread goes through the invokeAndWait or invokeLater paths
                    // below, so the event thread stays free to show dialogs and log lines.
                    success = IMmerge.merge();
                    message("Done thread.");
                    // Inside the anonymous worker, setProgress resolves to SwingWorker's own
                    // method, not MainWindow's. It fires a 'progress' property change, which the
                    // listener added below passes to mergeProgressBar, and it accepts only values
                    // from 0 to 100.
                    setProgress(100);
                } catch (Exception e) {
                    // The exception is kept for done() to report on the event thread. Only
                    // Exception subclasses are caught here, not Errors.
                    caught = e;
                } finally {
                    // Posting from finally means the increment happens on the event thread whether
                    // merge returned, threw, or was skipped by the cancel check.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // If done() has already counted 1, this pre-increment makes 2 and
                            // re-enables Start. If it runs first, finished becomes 1 and done()
                            // completes the count.
                            if (++finished == 2)
                                startMergeButton.setEnabled(true);
                        }
                    });
                }
                return null;
            }
             
            @Override
            protected void done() {
                // set status and unlock all buttons
                message("");
                // After cancel(true), SwingWorker schedules done() at once, whether or not
                // IMmerge.merge() has returned, so Start may have to wait for that call below.
                if (isCancelled()) {
                    // A cancel is reported before caught or success are looked at, because merge()
                    // may still be running and those fields may not be set yet.
                    setStatus("Merge was cancelled.");
                } else {
                    if (caught != null) {
                        setStatus("Terminated by error.");
                        // error writes the exception's toString to the log with an 'Error: '
                        // prefix. The full stack trace follows as a debug line.
                        error("Merge was terminated by " + caught.toString());
                        
                        // kludgy way to get stack trace into message()
                        StringWriter sw = new StringWriter();
                        // printStackTrace writes through the PrintWriter into the StringWriter.
                        // The flushes push any buffered characters into sw before its text is
                        // read.
                        PrintWriter pw = new PrintWriter(sw);
                        caught.printStackTrace(pw);
                        pw.flush();
                        sw.flush();
                        debug(sw.toString());
                    } else if (success == false) {
                        // Without a cancel, doInBackground either assigns success or sets caught.
                        // So reaching here with success false means merge() returned false.
                        setStatus("Merge failed.");
                    } else {
                        setStatus("Merge finished successfully.");
                    }
                }
                // The empty messages before and after the status write blank lines, so each run's
                // outcome stands apart in the log.
                message("");
                // Reached on every path, whether cancelled, failed, errored or successful, so the
                // start button is always restored, at once or when the merge call returns.
                finished += started ? 1 : 2;
                if (finished == 2)
                    startMergeButton.setEnabled(true);
                // Cancel is disabled right away, even when Start must still wait for the merge
                // call, so the finished worker cannot be cancelled a second time.
                cancelMergeButton.setEnabled(false);
            }
        };

        // connect the GUI to the thread
        mergeSwingWorker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("progress".equals(evt.getPropertyName())) {
                        // The cast holds because SwingWorker's progress property carries Integer
                        // values. SwingWorker delivers these property changes on the event thread,
                        // so the bar is updated there.
                        mergeProgressBar.setValue((Integer) evt.getNewValue());
                    }
                }
            });

        // lock down GUI elements and prepare
        startMergeButton.setEnabled(false);
        // Start stays disabled until done() has run and the merge call has returned, so only one
        // merge runs at a time.
        cancelMergeButton.setEnabled(true);

        // start the thread
        mergeSwingWorker.execute();
    }//GEN-LAST:event_startMergeButtonActionPerformed

    private void cancelMergeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelMergeButtonActionPerformed
        // cancel(true) marks the worker cancelled and interrupts its thread if it is running, and
        // done() then follows on the event thread. Whether merge() itself stops depends on how it
        // reacts to the interrupt.
        mergeSwingWorker.cancel(true);
    }//GEN-LAST:event_cancelMergeButtonActionPerformed

    private void confirmMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_confirmMenuItemActionPerformed
        // Called from the event thread, so confirm takes its direct path. The answer is logged and
        // then dropped.
        confirm("Do you want to confirm this?");
    }//GEN-LAST:event_confirmMenuItemActionPerformed

    private void customConfirmMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_customConfirmMenuItemActionPerformed
        // Opens the hand-built two-button dialog with defaultValue false.
        damnShowOptionDialog("Foo", false);
    }//GEN-LAST:event_customConfirmMenuItemActionPerformed

    private void messageMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_messageMenuItemActionPerformed
        message("A message for you.");
    }//GEN-LAST:event_messageMenuItemActionPerformed

    private void errorMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_errorMenuItemActionPerformed
        error("An error occured.");
    }//GEN-LAST:event_errorMenuItemActionPerformed

    private void debugMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_debugMenuItemActionPerformed
        debug("Time="+System.currentTimeMillis()+": debugMenuItemActionPerformed()" +
                " was called with "+evt);
    }//GEN-LAST:event_debugMenuItemActionPerformed

    private void warningMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_warningMenuItemActionPerformed
        warn("They must be warned!");
    }//GEN-LAST:event_warningMenuItemActionPerformed

    private void promptStringMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_promptStringMenuItemActionPerformed
        askString("Please give us some text");
    }//GEN-LAST:event_promptStringMenuItemActionPerformed

    private void promptStringMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_promptStringMenuItem2ActionPerformed
        // The input field is prefilled with the default text; pressing OK without editing returns
        // that text unchanged.
        askString("Please give us some text","Example text");
    }//GEN-LAST:event_promptStringMenuItem2ActionPerformed

    private void errorPromptMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_errorPromptMenuItemActionPerformed
        // errorPrompt logs the question and the answer and shows an error-styled Yes/No dialog.
        errorPrompt("Do you want to retry?");
    }//GEN-LAST:event_errorPromptMenuItemActionPerformed

    private void promptIntMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_promptIntMenuItemActionPerformed
        // With no default, the field starts empty. Only a parsable integer ends the prompt, so
        // Cancel just asks again.
        askInt("Give me an int!");
    }//GEN-LAST:event_promptIntMenuItemActionPerformed

    // *** BEGIN THREAD TEST ***
    private void resetTest() {
        // Builds a fresh test worker. A SwingWorker runs doInBackground only once, so after a run
        // or a cancel, Thread reset is needed before Thread start does anything again.
        testSwingWorker = new SwingWorker() {
            // -1 means no result yet. It stays -1 if the worker is cancelled before doInBackground
            // runs.
            int result = -1;

            // this part happens in the background
            @Override
            protected Object doInBackground() {
                // result is written on the worker thread. done() reads it on the event thread,
                // after doInBackground has returned unless the worker was cancelled.
                result = testCodeFLOPS();
                return null;
            }

            // this part happens in the foreground
            @Override
            protected void done() {
                // A cancel schedules done() at once, possibly while testCodeFLOPS is still
                // looping, so result may still be -1. Both lines are logged either way.
                if(isCancelled())
                    message("done(): SwingWorker cancelled; returned result is not reliable.");
                message("done(): Got result "+result+" (-1 indicates no result)");
                // SwingWorker's own done() does nothing, so this call adds no behavior.
                super.done();
            }
        };
    }

    /**
     * Loops up to 99,999,999 times over cheap arithmetic and stops early once the running thread
     * is interrupted. Thread.interrupted clears the flag as it reads it, and the loop breaks on
     * the first check after cancel(true).
     */
    private int testCodeFLOPS() {
        int x = 0;
        int iters = 99999999;
        int i = 0;
        for(i=0; i < iters; i++) {
            // stop when the thread was interrupted (cancelled)
            if(Thread.interrupted())
                break;

            // Each pass subtracts the previous x from a random whole number from 0 to 99. For
            // example, x=0 and a draw of 42 give 42, then a draw of 10 gives 10-42 = -32.
            x = (int)Math.floor(Math.random() * 100) - x;
        }
        // i reports how far the loop got: 99999999 when it ran to the end, less when it was
        // interrupted. message only queues the line, so when this runs on the event thread the
        // line appears after the loop has returned.
        message("Loop finished: " + i + " iterations, x = " + x);

        return x;
    }
    
    private void testNoThreadMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testNoThreadMenuItemActionPerformed
        // Runs the loop on the event thread itself. The window neither repaints nor answers input
        // until every iteration finishes, and Thread cancel cannot stop it because it interrupts
        // only the worker's thread.
        testCodeFLOPS();
    }//GEN-LAST:event_testNoThreadMenuItemActionPerformed

    private void testThreadStartMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testThreadStartMenuItemActionPerformed
        // execute returns at once, so the first press normally reports 'started'. Once the worker
        // has finished, execute does nothing and isDone is true, so later presses report 'already
        // finished' until Thread reset.
        testSwingWorker.execute();
        if(testSwingWorker.isDone()) {
            message("Background thread already finished.");
        } else {
            message("Background thread started.");
        }
    }//GEN-LAST:event_testThreadStartMenuItemActionPerformed

    private void testThreadCancelMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testThreadCancelMenuItemActionPerformed
        // Interrupts the test worker's thread, and the loop notices through Thread.interrupted and
        // stops. Pressed before Thread start, it cancels the worker so it never runs.
        testSwingWorker.cancel(true);
    }//GEN-LAST:event_testThreadCancelMenuItemActionPerformed

    private void testThreadResetMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testThreadResetMenuItemActionPerformed
        resetTest();
    }//GEN-LAST:event_testThreadResetMenuItemActionPerformed
    // *** END THREAD TEST ***

    private void addICQLiteMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addICQLiteMenuItemActionPerformed
        // A test shortcut that puts two fixed folders with the ICQLiteInFolder plugin into the
        // input list without the add dialog. true marks them as input entries, as the input
        // AddWindow does.
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\icql1",
                ICQLiteInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\icql2",
                ICQLiteInFolder.plugin(), inputListModel, true);
    }//GEN-LAST:event_addICQLiteMenuItemActionPerformed

    private void addICQHRMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addICQHRMenuItemActionPerformed
        // Adds two fixed input folders with the ICQHRInFolder plugin, bypassing the add dialog.
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\icqh1",
                ICQHRInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\icqh2",
                ICQHRInFolder.plugin(), inputListModel, true);
    }//GEN-LAST:event_addICQHRMenuItemActionPerformed

    private void addTrInMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addTrInMenuItemActionPerformed
        // Adds five fixed input folders with the TrInFolder plugin, giving the merge several
        // sources at once.
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\logs1",
                TrInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\logs2",
                TrInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\logs3",
                TrInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\logs4",
                TrInFolder.plugin(), inputListModel, true);
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\logs5",
                TrInFolder.plugin(), inputListModel, true);
    }//GEN-LAST:event_addTrInMenuItemActionPerformed

    private void addTrOutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addTrOutMenuItemActionPerformed
        // The only fixed output entry uses the TrOutFolder plugin and goes into outputListModel,
        // with false marking it as an output entry.
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\outputGUI",
                TrOutFolder.plugin(), outputListModel, false);
    }//GEN-LAST:event_addTrOutMenuItemActionPerformed

    private void promptOptionsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_promptOptionsMenuItemActionPerformed
        // Default index 0 preselects the first string. The log shows the picked string and its
        // index, or null and -1 when cancelled.
        askChoice("Choose something from this list", new String[] {"Hamburger","Pepperoni","Ghoulash","safsfaa","98q3y9"}, 0);
    }//GEN-LAST:event_promptOptionsMenuItemActionPerformed

    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        // Builds the strings 'c0' to 'c99'; default index 3 preselects 'c3', and picking it
        // returns 3.
        String[] choices = new String[100];
        for(int i=0; i < choices.length; i++)
            choices[i] = "c"+i;
        askChoice("Choose something from this list", choices, 3);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuItem4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem4ActionPerformed
        globalOptionsDialog.setVisible(true);
    }//GEN-LAST:event_jMenuItem4ActionPerformed

    private void addMSNInMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addMSNInMenuItemActionPerformed
        // Adds one fixed input folder with the MSNInFolder plugin.
        AddWindow.addToList(this,
                "E:\\exampleuser\\Documents\\projects\\immerge\\src-test-archive\\testcase1\\msn1",
                MSNInFolder.plugin(), inputListModel, true);
    }//GEN-LAST:event_addMSNInMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // The about dialog is centered over the main window before each show, so it follows the
        // window if it has moved.
        aboutWindow.setLocationRelativeTo(this);
        aboutWindow.setVisible(true);
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    /**
     * Removes every selected entry of one list from both its model and its entry's plugin, then
     * moves the selection to a nearby entry. Indices are walked from highest to lowest, so each
     * removal leaves the lower indices still to be removed pointing at the same entries.
     */
    private void removeSelectedFromList(JList jlist, DefaultListModel listModel,
            JButton rmButton) {
        int[] indices = jlist.getSelectedIndices();
        if(indices.length > 0) {
            // index0, the lowest selected index, becomes the new selection, since the entry that
            // followed the removed block may now sit there.
            int index0 = indices[0];
            for(int i=indices.length-1; i >= 0; i--) {
                FolderItem fItem = (FolderItem)(listModel.get(indices[i]));
                LogFolder folder = fItem.logFolder;
                // The plugin is told through removeFollowingInstance before the model loses the
                // entry; fItem carries both the folder and its PluginItem.
                fItem.pluginItem.plugin.removeFollowingInstance(folder);
                listModel.remove(indices[i]);
            }
            
            // check if empty; disable button and end
            int size = listModel.getSize();
            if(size == 0) {
                // Only the passed Remove button is disabled here; the Edit button follows the
                // list's own selection events.
                rmButton.setEnabled(false);
            } else {
                // If index0 now equals the size, it points one past the new end. With 5 entries
                // and 3 and 4 selected, 3 remain, index0 is 3, and it becomes 2, the new last
                // entry. With 1 and 3 selected, 3 remain and index 1 is reselected.
                if(index0 == listModel.getSize())
                    index0--;

                // Reselecting fires the selection listener, which keeps Edit and Remove enabled.
                // ensureIndexIsVisible scrolls the list so the new selection shows.
                jlist.setSelectedIndex(index0);
                jlist.ensureIndexIsVisible(index0);
            }
        }
    }
    
    /**
     * Shows a modal dialog with custom button texts, built by hand around a JOptionPane because
     * the plain confirm call offers only standard buttons.
     */
    private void damnShowOptionDialog(String msg, boolean defaultValue) {
        //Custom button text
        Object[] options = {"Yah", "Nah man."};
        int selIdx = 0;
        if(defaultValue == false)
            selIdx = 1;
        // options[1] is the pane's initial value, so the second button starts with focus.
        JOptionPane optionPane = new JOptionPane(msg,
                       JOptionPane.QUESTION_MESSAGE,
                       JOptionPane.YES_NO_OPTION,
                       null,
                       options,
                       options[1]);
        final JDialog dialog = new JDialog(this, "Confirm", true);
        dialog.setContentPane(optionPane);
        // The close box does nothing, so the dialog ends only when a button sets the pane's value
        // property.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        optionPane.addPropertyChangeListener(
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();

                    // close the dialog once a button was chosen
                    if (dialog.isVisible() && (e.getSource() == optionPane)
                                         && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                    }
                }
            });
        dialog.pack();
        
        dialog.setLocationRelativeTo(this);
        // The dialog is modal, so setVisible(true) blocks here, still dispatching events, until
        // the listener hides it.
        dialog.setVisible(true);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel StatusLabel;
    private JMenuItem aboutMenuItem;
    private JMenuItem addICQHRMenuItem;
    private JMenuItem addICQLiteMenuItem;
    private JMenuItem addMSNInMenuItem;
    private JMenuItem addTrInMenuItem;
    private JMenuItem addTrOutMenuItem;
    private JPanel bottomPanel;
    private JButton cancelMergeButton;
    private JMenuItem confirmMenuItem;
    private JMenuItem contentsMenuItem;
    private JMenuItem customConfirmMenuItem;
    private JMenuItem debugMenuItem;
    private JMenuItem errorMenuItem;
    private JMenuItem errorPromptMenuItem;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JButton inAddButton;
    private JButton inEditButton;
    private JButton inRemoveButton;
    private JPanel inputFolderPanel;
    /**
     * inputJList and outputJList have package access, unlike the other components, so classes in
     * the swingGUI package can reach them.
     */
    JList inputJList;
    private JButton jButton2;
    private JList jList1;
    private JList jList2;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JSeparator jSeparator1;
    private JSplitPane jSplitPane1;
    private JToggleButton jToggleButton1;
    private JButton logClearButton;
    private JPanel logPanel;
    private JButton logSaveButton;
    private JTextArea logTextArea;
    private JTabbedPane mainTabbedPane;
    private JMenuBar menuBar;
    private JPanel mergePanel;
    private JProgressBar mergeProgressBar;
    private JMenuItem messageMenuItem;
    private JMenuItem openMenuItem;
    private JMenu optionsMenu;
    private JButton outAddButton;
    private JButton outEditButton;
    private JButton outRemoveButton;
    private JPanel outputFolderPanel;
    JList outputJList;
    private JMenuItem promptIntMenuItem;
    private JMenuItem promptOptionsMenuItem;
    private JMenuItem promptStringMenuItem;
    private JMenuItem promptStringMenuItem2;
    private JMenuItem saveMenuItem;
    private JButton startMergeButton;
    private JMenu testFrontEndMenu;
    private JMenu testMenu;
    private JMenuItem testNoThreadMenuItem;
    private JMenuItem testThreadCancelMenuItem;
    private JMenu testThreadMenu;
    private JMenuItem testThreadResetMenuItem;
    private JMenuItem testThreadStartMenuItem;
    private JMenu testcase1Menu;
    private JMenuItem warningMenuItem;
    // End of variables declaration//GEN-END:variables

    /**
     * This works just like the standard method, but it puts
     * the message into the log.
     * 
     * @param msg Message to display
     * @return Buttons chosen
     */
    public boolean confirm(final String msg) {
        // The one-element array lets the Runnable pass its answer back, because a captured local
        // must be final. If invokeAndWait fails, ret[0] keeps its default of false.
        final boolean[] ret = new boolean[1];
        // invokeAndWait throws an Error when called from the event thread, so that case calls
        // _confirm directly. Any other thread blocks until the user answers.
        if(SwingUtilities.isEventDispatchThread()) {
            return _confirm(msg);
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        ret[0] = _confirm(msg);
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: askInt");
            } catch (InvocationTargetException e) {
                error("exception during askInt: " + e.toString());
            }
        }
            
        return ret[0];
    }
    
    /**
     * This works just like the standard method, but it puts
     * the message into the log.
     * 
     * @param msg Message to display
     * @param defaultValue currently ignored
     * @return Buttons chosen
     */
    public boolean confirm(String msg, boolean defaultValue) {
        // TODO add functionality for selecting a default button
        return confirm(msg);
    }
    
    /**
     * The label names of JOptionPane results, indexed by result value + 1.
     */
    static String[] jOptionNames = new String[8];
    static {
        jOptionNames[JOptionPane.YES_OPTION+1] = "Yes";
        jOptionNames[JOptionPane.NO_OPTION+1] = "No";
        jOptionNames[JOptionPane.CANCEL_OPTION+1] = "Cancel";
        jOptionNames[JOptionPane.CLOSED_OPTION+1] = "Closed";
        // OK_OPTION equals YES_OPTION (both 0), so this write replaces 'Yes' at index 1 and a Yes
        // answer is logged as '[OK]'. Index 0 holds 'Closed' for CLOSED_OPTION (-1), 2 holds 'No'
        // and 3 'Cancel'; indices 4 to 7 stay null.
        jOptionNames[JOptionPane.OK_OPTION+1] = "OK";
    }

    /**
     * Shows the confirm dialog and logs the answer. Used by confirm.
     */
    private boolean _confirm(String msg) {
        // The question goes into the log first and the answer is appended after the dialog closes,
        // giving one line such as 'Continue? [No] -> false'.
        logTextArea.append(msg+" ");
        int value = JOptionPane.showConfirmDialog(this, msg, "Confirm", JOptionPane.YES_NO_OPTION);
        
        // Only the first button counts as true. Closing the window counts as false.
        boolean ret = value == JOptionPane.YES_OPTION;
        // value+1 maps CLOSED_OPTION (-1) to index 0, so closing the dialog logs '[Closed]'.
        logTextArea.append("["+jOptionNames[value+1]+"]"+" -> "+ret+"\n");
        return ret;
    }
    
    /**
     * Reads an Integer. Used by askInt.
     * @param defaultValue The integer shown to the user by default.
     */
    private int _readInt(String msg, boolean useDefault, int defaultValue) {
        // With a default, the field is prefilled with the boxed integer's text; without one, it
        // starts empty.
        String val;
        if(useDefault) {
            val = JOptionPane.showInputDialog(this, msg, (Integer)defaultValue);
        } else {
            val = JOptionPane.showInputDialog(this, msg);
        }
        // Only a successful parse leaves the loop. Cancel gives null, which parseInt rejects like
        // any bad text, so the user is asked again. '12a', or '9999999999' (beyond int range),
        // also re-prompt, with the rejected text prefilled for editing.
        while(true) {
            try {
                return Integer.parseInt(val);
            } catch(NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "You must enter a number.",
                        "Integer required", JOptionPane.ERROR_MESSAGE);
                val = JOptionPane.showInputDialog(this, msg, val);
            }
        }
    }
    
    /**
     * Reads an Integer.
     * Used by askInt.
     */
    private int _readInt(String msg) {
        // With useDefault false, the 0 passed as default is never shown.
        return _readInt(msg, false, 0);
    }
    
    /**
     * Reads an Integer, limited to a range.
     * @param min Lower bound of the integer.
     * @param max Upper bound of the integer.
     */
    private int _readInt(String msg, int min, int max) {
        int n;
        // The first read has no range check. When it is out of range, the error is shown and the
        // update reads again through this same method, which loops until the number fits. With min
        // 1 and max 10, entering 15 shows the range error and re-prompts; entering 5 then returns
        // 5.
        for(n = _readInt(msg); n < min || n > max; n = _readInt(msg, min, max)) {
            JOptionPane.showMessageDialog(this, "You must enter a number between "+min+" and "+max+".",
                    "Integer out of range", JOptionPane.ERROR_MESSAGE);
        }
        return n;
    }

    /**
     * Both branches log the question, read through _readInt and log the number on the event
     * thread. Off that thread, the caller waits in invokeAndWait and gets the answer through ret,
     * or 0 if invokeAndWait fails.
     */
    private int askInt(final String msg, final boolean useDefault, final int defaultValue) {
        final int[] ret = new int[1];
        if(SwingUtilities.isEventDispatchThread()) {
            logTextArea.append(msg+" ");
            int n = _readInt(msg, useDefault, defaultValue);
            logTextArea.append(n+"\n");
            return n;
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        logTextArea.append(msg+" ");
                        ret[0] = _readInt(msg, useDefault, defaultValue);
                        logTextArea.append(ret[0]+"\n");
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: askInt");
            } catch (InvocationTargetException e) {
                error("exception during askInt: " + e.toString());
            }
        }
            
        return ret[0];
    }
    
    public int askInt(String msg) {
        return askInt(msg, false, 0);
    }
    
    /**
     * The default appears in the input field but must still parse like any other text; accepting
     * it unchanged returns defaultValue.
     */
    public int askInt(String msg, int defaultValue) {
        return askInt(msg, true, defaultValue);
    }

    /**
     * Gets an Integer, limited to a range.
     * @param min Lower bound of the integer.
     * @param max Upper bound of the integer.
     */
    public int askInt(final String msg, final int min, final int max) {
        final int[] ret = new int[1];
        if(SwingUtilities.isEventDispatchThread()) {
            // On the event thread, the range read returns without writing the question or answer
            // to the log; the other branch logs both.
            return _readInt(msg, min, max);
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        logTextArea.append(msg+" ");
                        ret[0] = _readInt(msg, min, max);
                        logTextArea.append(ret[0]+"\n");
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: showInputDialog");
            } catch (InvocationTargetException e) {
                error("exception during run: "+e.toString());
            }
        }
        
        return ret[0];
    }

    public String askString(String msg) {
        // An empty default gives an empty input field.
        return askString(msg, "");
    }
    
    public String askString(final String msg, final String defaultValue) {
        final String[] ret = new String[1];
        if(SwingUtilities.isEventDispatchThread()) {
            // Called on the event thread, the dialog is shown directly, since invokeAndWait is not
            // allowed there.
            return _askString(msg, defaultValue);
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        ret[0] = _askString(msg, defaultValue);
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: showInputDialog");
            } catch (InvocationTargetException e) {
                error("exception during run: "+e.toString());
            }
        }
        return ret[0];
    }

    private String _askString(String msg, String defaultValue) {
        logTextArea.append(msg+" ");
        // Cancel makes showInputDialog return null. That null is passed to the caller unchanged
        // and logged as 'null'.
        String ret = JOptionPane.showInputDialog(this, msg, defaultValue);
        logTextArea.append(ret+"\n");
        return ret;
    }

    private int _askChoice(String msg, String[] choices, int defaultValue) {
        logTextArea.append(msg+" ");

        // find and verify choice; if it doesn't exist (null) then it returns -1
        int ret=-1;
        // choices[defaultValue] is evaluated before the dialog opens, so defaultValue must index
        // an existing entry. An empty array or an index out of range throws
        // ArrayIndexOutOfBoundsException instead.
        String get = (String)JOptionPane.showInputDialog(this, msg,
                "Input", JOptionPane.QUESTION_MESSAGE, null, choices,
                choices[defaultValue]);
        // A null from Cancel or closing skips the search and keeps -1. With duplicate strings the
        // first match wins: choices {'a','b','a'} and a pick of 'a' return 0.
        if(get != null)
            for(int i=0; i < choices.length; i++)
                if(choices[i].equals(get)) {
                    ret = i;
                    break;
                }
        
        // The log line ends with the picked string and its index, such as ' -> c3 (3)'.
        logTextArea.append(" -> "+get+" ("+ret+")"+"\n");
        return ret;
    }

    public int askChoice(final String msg, final String[] choices) {
        final int[] ret = new int[1];
        if(SwingUtilities.isEventDispatchThread()) {
            // Default index 0 preselects the first choice, so choices needs at least one entry.
            return _askChoice(msg, choices, 0);
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        ret[0] = _askChoice(msg, choices, 0);
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: showInputDialog");
            } catch (InvocationTargetException e) {
                error("exception during run: "+e.toString());
            }
        }
        return ret[0];
    }

    public int askChoice(final String msg, final String[] choices, final int defaultValue) {
        final int[] ret = new int[1];
        if(SwingUtilities.isEventDispatchThread()) {
            // On the event thread, the choice dialog is shown directly; other threads wait in
            // invokeAndWait below.
            return _askChoice(msg, choices, defaultValue);
        } else {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        ret[0] = _askChoice(msg, choices, defaultValue);
                    }
                });
            } catch (InterruptedException e) {
                error("thread interrupted: showInputDialog");
            } catch (InvocationTargetException e) {
                error("exception during run: "+e.toString());
            }
        }
        
        return ret[0];
    }

    public void message(final String msg) {
        // Every message is queued, even when sent from the event thread, so the append happens
        // when the event queue reaches it. The queue is first-in first-out, so messages queued
        // from one thread keep their order.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                _message(msg);
            }
        });
    }
    
    private void _message(String msg) {
        // Each message becomes one log line, and the append fires the document listener that stars
        // the Log tab.
        logTextArea.append(msg+"\n");
    }

    public void error(String errorMsg) {
        // Errors become log lines prefixed 'Error: ' with no dialog; warn and debug below differ
        // only in their prefixes.
        message("Error: "+errorMsg);
    }

    public boolean errorPrompt(String errorMsg) {
        // Unlike confirm, this uses no invokeAndWait: the log append and the dialog run on
        // whatever thread calls it. Yes returns true; No or closing the dialog returns false.
        logTextArea.append(errorMsg+" ");
        int value = JOptionPane.showConfirmDialog(this, errorMsg, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        
        boolean ret = value == JOptionPane.YES_OPTION;
        // The log format is the same as _confirm's, so a Yes answer gets the label stored at
        // jOptionNames index 1.
        logTextArea.append("["+jOptionNames[value+1]+"]"+" -> "+ret+"\n");
        return ret;
    }

    public void warn(String warningMsg) {
        message("Warning: "+warningMsg);
    }

    public void debug(String debugMsg) {
        message("Debug: "+debugMsg);
    }

    public void setProgress(final int percent) {
        // The bar keeps its default range of 0 to 100, and its model clamps values outside that
        // range. Like message, the bar is set on the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                mergeProgressBar.setValue(percent);
            }
        });
    }

    public void setStatus(final String status) {
        // Every status is also written to the log, so the log keeps a history of statuses while
        // the label shows only the latest. Like message, the label is set on the event thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                StatusLabel.setText(status);
            }
        });
        // message queues its append after the label update, so both happen on the event thread in
        // the order they were called.
        message( status );
    }
    
    /**
     * Set by main's runnable on the event thread, and null until that runnable has run.
     */
    private static MainWindow mainWindow;
    
    /**
     * Returns the reference to the Main Window, if it exists.
     * The Main Window is created by main.
     */
    public static MainWindow getWindow() {
        // Returns null before main has created the window, and also when a MainWindow was built
        // some way other than through main.
        return mainWindow;
    }


    /**
     * The main entry point for the IMmerge GUI.
     * Sets the system look and feel and starts up the main window.
     */
    public static void main(String args[]) {
        try {
            // Any failure to load the system look and feel is ignored, leaving the default. It is
            // set before any component is built, so every component uses it.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        }
        // Create and display our GUI from the correct thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // The window is built on the event thread, and its constructor registers it with
                // IMmerge, so the backend gets its FrontEnd at this point.
                mainWindow = new MainWindow();
                mainWindow.setVisible(true);
            }
        });
    }
}
