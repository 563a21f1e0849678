/*
 * Shows a dialog of read-only program information, laid out as a column of borderless text fields
 * inside an etched panel, with an OK button below it. The constructor builds the components in
 * initComponents and then sizes the window. The OK button and the window's close control both end
 * in doClose, which stores a status in returnStatus, hides the dialog and disposes it. A caller
 * reads getReturnStatus once the dialog has closed. The main method shows the dialog on its own
 * and ends the JVM when the window is closed.
 */
package net.melvora.immerge.swingGUI;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class AboutWindow extends javax.swing.JDialog {
  /**
   * A return status code - returned if the dialog has been closed
   */
  public static final int RET_CANCEL = 0;
  /**
   * A return status code - returned if OK button has been pressed
   */
  public static final int RET_OK = 1;

  /** Creates new form AboutWindow */
  public AboutWindow(java.awt.Frame parent, boolean modal) {
    // When modal is true, setVisible(true) blocks the caller until doClose hides the dialog, so
    // getReturnStatus is already set when the caller resumes.
    super(parent, modal);
    initComponents();
    // initComponents already ends with pack; validating and packing again recomputes the size from
    // the finished component tree.
    validate();
    this.pack();
  }

  /**
   * @return the return status of this dialog - one of RET_OK or RET_CANCEL
   */
  public int getReturnStatus() {
    // Starts as RET_CANCEL from the field initializer, and only the OK button changes it to
    // RET_OK, so reading it before the dialog closes also gives RET_CANCEL.
    return returnStatus;
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jTextField3 = new javax.swing.JTextField();
        jTextField4 = new javax.swing.JTextField();
        jTextField5 = new javax.swing.JTextField();
        jTextField6 = new javax.swing.JTextField();
        okButton = new javax.swing.JButton();

        setTitle("About IMmerge");
        // Sends a close from the title bar through closeDialog, so closing the window this way
        // records RET_CANCEL rather than leaving the window open.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Each row is a non-editable text field with its border removed, so it looks like a label
        // while its text can still be selected and copied.
        jTextField1.setEditable(false);
        jTextField1.setText(" IMmerge 1.05 by author");
        jTextField1.setBorder(null);

        jTextField2.setEditable(false);
        jTextField2.setText(" Last modified: December 17, 2011 3:02:41 AM UTC-8");
        jTextField2.setAutoscrolls(false);
        jTextField2.setBorder(null);

        jTextField3.setEditable(false);
        // Reads MainWindow.guiVersion each time a dialog is constructed, so the text shows the
        // static value current at that moment.
        jTextField3.setText(" GUI version " + MainWindow.guiVersion);
        jTextField3.setBorder(null);

        jTextField4.setEditable(false);
        jTextField4.setText(" Website: http://author.example/immerge");
        jTextField4.setBorder(null);

        jTextField5.setEditable(false);
        jTextField5.setText(" Contact: author@author.example");
        jTextField5.setAutoscrolls(false);
        jTextField5.setBorder(null);
        // Enter in this field fires the listener, which goes to jTextField5ActionPerformed; that
        // method's body is empty.
        jTextField5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField5ActionPerformed(evt);
            }
        });

        jTextField6.setEditable(false);
        jTextField6.setBorder(null);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Rows sit left-aligned at their preferred widths, followed by a right-hand gap of at
        // least 154 pixels that can grow to Short.MAX_VALUE, so any extra width ends up on the
        // right.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(154, Short.MAX_VALUE))
        );
        // Rows run top to bottom in the order 1, 2, 3, 6, 5, 4, which differs from the field
        // numbering; the bottom gap starts at 17 pixels and absorbs any extra height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(17, Short.MAX_VALUE))
        );

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel stretches to the full width, while the OK button is right-aligned with its
        // minimum and maximum pinned to its preferred width of 71 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(okButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // The panel takes all the spare height, and the button stays below it at its natural
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(okButton)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Pressing OK is the only path that records RET_OK.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_OK);
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // A close from the title bar records RET_CANCEL.
        doClose(RET_CANCEL);
    }

    private void jTextField5ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * The status is stored before the window is hidden, so a modal caller that unblocks on
     * setVisible(false) already sees the new value; dispose then frees the window's native
     * resources.
     */
    private void doClose(int retStatus) {
      returnStatus = retStatus;
      setVisible(false);
      dispose();
    }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // invokeLater builds and shows the dialog on the event dispatch thread, where Swing expects
    // its components to be created.
    java.awt.EventQueue.invokeLater(new Runnable() {
      public void run() {
        // The parent is a new JFrame that is never shown, and the dialog is modal.
        AboutWindow dialog = new AboutWindow(new javax.swing.JFrame(), true);
        // This listener is added alongside the one registered in initComponents, so a window close
        // both records RET_CANCEL and ends the JVM.
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
          public void windowClosing(java.awt.event.WindowEvent e) {
            System.exit(0);
          }
        });
        dialog.setVisible(true);
      }
    });
  }

  /**
   * All of these components are created and configured in initComponents.
   */
  private javax.swing.JPanel jPanel1;
  private javax.swing.JTextField jTextField1;
  private javax.swing.JTextField jTextField2;
  private javax.swing.JTextField jTextField3;
  private javax.swing.JTextField jTextField4;
  private javax.swing.JTextField jTextField5;
  private javax.swing.JTextField jTextField6;
  private javax.swing.JButton okButton;
  /**
   * Holds RET_CANCEL until doClose stores the status for the way the dialog was closed.
   */
  private int returnStatus = RET_CANCEL;
}
