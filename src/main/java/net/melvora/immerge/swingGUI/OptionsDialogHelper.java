/*
 * Builds Swing input rows for a list of option definitions and copies values between those rows
 * and a name-keyed value map. setupOptionsUI fills a panel and returns a map from option name to
 * component, plus up to two checkboxes stored under S_USE_CLASS and S_USE_GLOBAL. That component
 * map is the shared state read by fromUItoMap, fromMapToUI and both enable methods, so
 * setupOptionsUI must run before any of them. Ticking either checkbox means the rows of that
 * shared tier are not edited here: its listener disables them, and fromUItoMap leaves their values
 * in the map untouched.
 */
package net.melvora.immerge.swingGUI;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.melvora.immerge.BoolOption;
import net.melvora.immerge.ChoiceOption;
import net.melvora.immerge.IntOption;
import net.melvora.immerge.Option;
import net.melvora.immerge.StrOption;

/**
 * Class with static methods to help with the UI of other option dialog classes
 */
public class OptionsDialogHelper {

    /**
     * Map key for the tier-one checkbox; fromUItoMap checks it to decide whether CLASS_INSTANCE
     * values are skipped.
     */
    static final String S_USE_CLASS = "_useClassOptions";
    /**
     * Map key for the tier-two checkbox; PluginOptionsDialog also reads it to get and set the
     * plugin's inherit flag.
     */
    static final String S_USE_GLOBAL = "_useGlobalOptions";

    /**
     * Called by the tier-one checkbox with true when it is unticked. There is no null check, but
     * setupOptionsUI adds a component for every CLASS_INSTANCE option in its second pass, so a map
     * it built has them all.
     */
    static void enableSharedOptions(boolean enable, Map<String, JComponent> optionComponents, List<Option> optionDefs) {
        //Enable or disable first tier of shared options (Option.Scope.CLASS_INSTANCE)
        for (Option opt : optionDefs) {
            if (opt.getScope() == Option.Scope.CLASS_INSTANCE)
                optionComponents.get(opt.getName()).setEnabled(enable);
        }
    }

    /**
     * Same idea for the global tier, but setupOptionsUI adds GLOBAL_PLUGIN rows only when the
     * caller is not INSTANCE and GLOBAL_INSTANCE rows only when it is not CLASS, so one kind is
     * always missing.
     */
    static void enableShared2(boolean enable, Map<String, JComponent> optionComponents, List<Option> optionDefs) {
        //Enable or disable second tier of shared options (Option.Scope.GLOBAL_PLUGIN and
        // GLOBAL_INSTANCE) if their component is present
        for (Option opt : optionDefs) {
            if (opt.getScope() == Option.Scope.GLOBAL_PLUGIN || opt.getScope() == Option.Scope.GLOBAL_INSTANCE) {
                JComponent comp = optionComponents.get(opt.getName());
                if (comp != null)
                    comp.setEnabled(enable);
            }
        }
    }

    /**
     * Returns the name-to-component map the other methods use. parentOptDialog is the dialog
     * opened by the Edit button and may be null.
     */
    static Map<String, JComponent> setupOptionsUI(List<Option> optionDefs, JPanel container, Option.Scope callerScope,
            final JOptionsDialog parentOptDialog) {

        final Map<String, JComponent> optionComponents = new HashMap<>();

        //Determine if we have any options we should share (from the next tier up!)
        // So whether to add a "use class options?" checkbox
        // And set up anything needed for that checkbox to work
        boolean hasShared1 = false;
        boolean hasShared2 = false;
        // Three passes group the rows by tier: the caller's own scope, then CLASS_INSTANCE, then
        // the global scopes. hasShared1 and hasShared2 are set only in pass 1 and read at the
        // start of passes 2 and 3, so each checkbox row lands above its tier's rows. For example,
        // with callerScope CLASS and one GLOBAL_PLUGIN option, pass 1 sets hasShared2, pass 3
        // first adds the "Use Global Options?" row and then that option's row.
        for (int run = 1; run <= 3; run++) {
            // run = 1 - log folder or plugin specific options
            // run = 2 - class options (not always present)
            // run = 3 - global plugin or instance options (not always present)
            if (run == 2 && hasShared1 && callerScope == Option.Scope.INSTANCE
                    || run == 3 && hasShared2 && callerScope == Option.Scope.CLASS) {
                JButton button = new JButton("Edit...");
                //class options: callerScope == Option.Scope.INSTANCE && run == 2
                //global options: callerScope == Option.Scope.CLASS && run == 3
                JCheckBox checkbox;

                // Repeats the pass-2 half of the condition above to pick which checkbox to build.
                if (run == 2 && hasShared1 && callerScope == Option.Scope.INSTANCE) {
                    checkbox = new JCheckBox("Use Plugin Options?", true);
                    // The checkbox starts ticked, and an ItemListener fires only on a change, so
                    // the rows stay enabled until the caller syncs them after loading values.
                    checkbox.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            enableSharedOptions(e.getStateChange() == ItemEvent.DESELECTED, optionComponents, optionDefs);
                        }
                    });
                    optionComponents.put(S_USE_CLASS, checkbox);
                } else {
                    checkbox = new JCheckBox("Use Global Options?", true);
                    checkbox.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            enableShared2(e.getStateChange() == ItemEvent.DESELECTED, optionComponents, optionDefs);
                        }
                    });
                    optionComponents.put(S_USE_GLOBAL, checkbox);
                }

                // The Edit button shows the next-tier dialog; without one, an error is reported
                // through the main window.
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (parentOptDialog != null) parentOptDialog.setVisible(true);
                        else MainWindow.getWindow().error("Options dialog has no parent dialog to edit.");
                    }
                });

                JPanel sharedRow = new JPanel(new WrapLayout(FlowLayout.LEADING));
                sharedRow.setAlignmentX(Component.LEFT_ALIGNMENT);
                sharedRow.add(checkbox);
                sharedRow.add(button);
                container.add(sharedRow);
            }

            for (final Option opt : optionDefs) {
                // Flags are gathered only in pass 1. GLOBAL_INSTANCE does not set hasShared2, so
                // only GLOBAL_PLUGIN options cause the global checkbox.
                if (run == 1) {
                    switch (opt.getScope()) {
                        case CLASS_INSTANCE: hasShared1 = true; break;
                        case GLOBAL_PLUGIN: hasShared2 = true; break;
                    }
                }
                // Selects the rows for this pass. CLASS_INSTANCE rows are added in pass 2 whatever
                // the caller's scope, and GLOBAL_INSTANCE rows are skipped for a CLASS caller.
                if (run == 1 && opt.getScope() == callerScope
                        || run == 2 && opt.getScope() == Option.Scope.CLASS_INSTANCE
                        || run == 3 && opt.getScope() == Option.Scope.GLOBAL_PLUGIN && callerScope != Option.Scope.INSTANCE
                        || run == 3 && opt.getScope() == Option.Scope.GLOBAL_INSTANCE && callerScope != Option.Scope.CLASS
                        ) {

                    JPanel row = new JPanel(new WrapLayout(FlowLayout.LEADING, 4, 2));
                    JLabel label = new JLabel(opt.getLabel());
                    label.setToolTipText(opt.getHint());
                    row.setAlignmentX(Component.LEFT_ALIGNMENT);

                    if (opt instanceof StrOption) {
                        final StrOption opt2 = (StrOption) opt;//cast
                        JTextField text = new JTextField("", 30);
                        text.setToolTipText(opt.getHint());
                        // A string option may have no verifier, in which case any text is
                        // accepted.
                        if (opt2.getInputVerifier() != null) {
                            //a verifier was provided. use it.
                            text.setInputVerifier(new InputVerifier() {
                                @Override
                                public boolean verify(JComponent input) {
                                    JTextField txt2 = (JTextField) input;
                                    return opt2.getInputVerifier().verify(txt2.getText());
                                }
                            });
                        }
                        row.add(label);
                        row.add(text);
                        optionComponents.put(opt.getName(), text);
                    } else if (opt instanceof IntOption) {
                        final IntOption opt2 = (IntOption) opt;//cast
                        JTextField text = new JTextField(8);
                        text.setToolTipText(opt.getHint());
                        // Text that is not an integer fails verification before the option's own
                        // verifier is consulted.
                        text.setInputVerifier(new InputVerifier() {
                            @Override
                            public boolean verify(JComponent input) {
                                JTextField txt2 = (JTextField) input;
                                try {
                                    return opt2.getInputVerifier().verify(Integer.parseInt(txt2.getText()));
                                } catch (NumberFormatException e) {
                                    return false;
                                }
                            }

                            // Returning the verify result keeps focus in the field until its text
                            // is valid.
                            @Override
                            public boolean shouldYieldFocus(JComponent input) {
                                return verify(input);
                            }
                        });
                        row.add(label);
                        row.add(text);
                        optionComponents.put(opt.getName(), text);
                    } else if (opt instanceof ChoiceOption) {
                        // Combo order follows getChoices, and fromUItoMap maps the selected index
                        // back through getKeys with the same index.
                        JComboBox combo = new JComboBox(((ChoiceOption) opt).getChoices());
                        combo.setToolTipText(opt.getHint());
                        row.add(label);
                        row.add(combo);
                        optionComponents.put(opt.getName(), combo);
                    } else if (opt instanceof BoolOption) {
                        // A boolean option's checkbox carries its own label, so the separate
                        // JLabel is not added to this row.
                        JCheckBox checkbox = new JCheckBox(opt.getLabel());
                        checkbox.setToolTipText(opt.getHint());
                        row.add(checkbox);
                        optionComponents.put(opt.getName(), checkbox);
                    } else
                        throw new UnsupportedOperationException("Unrecognized Option class");
                    container.add(row);
                }
            }
        }
        // Tests only the definition list, so a non-empty list whose scopes match no pass gives an
        // empty panel without this message.
        if (optionDefs.isEmpty()) {
            JPanel row = new JPanel(new WrapLayout(FlowLayout.LEADING));
            JLabel label = new JLabel("This log format has no options to set.");
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.add(label);
            container.add(row);
        }

        // Rows were added after the panel may already be shown, so layout is redone.
        container.invalidate();
        container.validate();
        return optionComponents;
    }

    /**
     * Writes component values into optionValues in place. Skipped tiers, options without a
     * component and unparsable integers leave their existing map entries unchanged.
     */
    static void fromUItoMap(List<Option> optionDefs, Map<String, JComponent> optionComponents,
            Map<String, Object> optionValues) {

        JCheckBox useClass = (JCheckBox) optionComponents.get(S_USE_CLASS);
        // A missing checkbox counts as unticked, so those tiers are written normally.
        boolean skipShared = useClass != null && useClass.isSelected();

        JCheckBox useGlobal = (JCheckBox) optionComponents.get(S_USE_GLOBAL);
        boolean skipShared2 = useGlobal != null && useGlobal.isSelected();

        for (Option opt : optionDefs) {
            if (skipShared && opt.getScope() == Option.Scope.CLASS_INSTANCE
                    || skipShared2 && opt.getScope() == Option.Scope.GLOBAL_PLUGIN
                    || skipShared2 && opt.getScope() == Option.Scope.GLOBAL_INSTANCE)
                continue;

            String name = opt.getName();
            JComponent comp = optionComponents.get(name);
            if (comp == null) {
                //option has no component in this dialog
                continue;
            }

            if (opt instanceof StrOption)
                optionValues.put(name, ((JTextField) comp).getText());
            else if (opt instanceof IntOption)
                try {
                    optionValues.put(name, Integer.parseInt(((JTextField) comp).getText()));
                } catch (NumberFormatException e) {
                }
            else if (opt instanceof ChoiceOption) {
                ChoiceOption option = (ChoiceOption) opt;//cast
                int idx = ((JComboBox) comp).getSelectedIndex();
                // With keys, selecting index 2 stores getKeys()[2]; without keys, the index 2
                // itself is stored.
                if (option.isUsingKeys())
                    optionValues.put(name, option.getKeys()[idx]);
                else
                    optionValues.put(name, idx);
            } else if (opt instanceof BoolOption)
                optionValues.put(name, ((JCheckBox) comp).isSelected());
        }
    }

    /**
     * Loads map values into the components. A missing or null value leaves the component as it
     * was, and a value of another type than the option expects fails the cast.
     */
    static void fromMapToUI(List<Option> optionDefs, Map<String, JComponent> optionComponents,
            Map<String, Object> optionValues) {

        for (Option opt : optionDefs) {
            String name = opt.getName();
            JComponent comp = optionComponents.get(name);
            if (comp == null) {
                //option has no component in this dialog
                continue;
            }
            if (opt instanceof StrOption) {
                String val = (String) optionValues.get(name);
                if (val != null)
                    ((JTextField) comp).setText(val);
            } else if (opt instanceof IntOption) {
                Integer val = (Integer) optionValues.get(name);
                if (val != null)
                    ((JTextField) comp).setText(val.toString());
            } else if (opt instanceof ChoiceOption) {
                if (((ChoiceOption) opt).isUsingKeys()) {
                    String val = (String) optionValues.get(name);
                    if (val != null)
                        ((JComboBox) comp).setSelectedIndex(((ChoiceOption) opt).getIndexForKey(val));
                } else {
                    Integer val = (Integer) optionValues.get(name);
                    if (val != null)
                        ((JComboBox) comp).setSelectedIndex(val);
                }
            } else if (opt instanceof BoolOption) {
                Boolean val = (Boolean) optionValues.get(name);
                if (val != null)
                    ((JCheckBox) comp).setSelected(val);
            }
        }
    }
}
