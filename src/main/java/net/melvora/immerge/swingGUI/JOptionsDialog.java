package net.melvora.immerge.swingGUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the options dialogs: the body from initBodyPane() above an OK and a Cancel button. OK
 * applies the body's values to the model (updateData(true)) and closes the dialog; Cancel closes
 * it without applying them.
 */
public abstract class JOptionsDialog extends JDialog {

    /** The widest, in pixels, that pack() makes the dialog; the screen's width also limits it. */
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * initBodyPane() is called here, before the subclass's own field initializers and
     * constructor run.
     */
    protected JOptionsDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateData(true);
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().add(initBodyPane(), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
    }

    /** Builds the body of the dialog. */
    protected abstract Container initBodyPane();

    /**
     * @param toModel true copies the values shown into the model, false shows the model's values
     */
    protected abstract void updateData(boolean toModel);

    /**
     * @param maxWidth the widest, in pixels, that pack() makes the dialog; the screen's width also
     *   limits it
     * @param resizable whether the user may resize the dialog
     */
    protected void setDialogProperties(int maxWidth, boolean resizable) {
        this.maxWidth = maxWidth;
        setResizable(resizable);
    }

    @Override
    public void pack() {
        super.pack();
        int width = Math.min(maxWidth, getToolkit().getScreenSize().width);
        if (getWidth() > width)
            setSize(width, getHeight());
    }
}
