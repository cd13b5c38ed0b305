/*
 * Builds a Swing form for adding one flow entry to a scenario: a label, a goto, a conditional goto
 * over a variable, a wait for RTP, or an assertion on the last message. Five radios share
 * modeGroup. Each radio has its own listener class that enables that mode's inputs, and the goto
 * and if listeners also refill their combos from EntryRegistry. The widget fields are
 * package-private so those listeners can reach them. apply validates the selected mode, builds an
 * entry from a text line such as label=retry or goto=retry, inserts it into the registry and
 * rebuilds the tree, or shows a dialog and returns the tree unchanged.
 */
package unnamed;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import net.miginfocom.swing.MigLayout;

public final class ConditionPanel extends ActionPanel {
	
    /**
     * Exactly one mode is ever set: a label, a go to, an IF over a variable,
     * a wait for RTP from the peer, or an assertion over the last message.
     */
	private ButtonGroup modeGroup;
    /**
     * These widgets have no private modifier because the Condition listener classes read and
     * toggle them directly.
     */
    JRadioButton       ifRadio;
    JComboBox          opCombo;
    JTextField         valueField;
    JRadioButton       gotoRadio;
    /**
     * Label list for a plain goto, refilled from the registry each time the Goto radio fires.
     */
    JComboBox          labelCombo;
    private JLabel     gotoLabel;
    /**
     * Target label list for the if mode, refilled by ConditionIfListener.
     */
    JComboBox          targetCombo;
    JRadioButton       labelRadio;
    JTextField         labelNameField;
    /**
     * Variable list for the if mode: three fixed entries plus the scenario's variables, refilled
     * by ConditionIfListener.
     */
    JComboBox          varCombo;
    JRadioButton       waitRtpRadio;
    JRadioButton       assertRadio;
    JComboBox          assertWhatCombo;
    JTextField         assertValueField;

    /**
     * Create the panel.
     */
    public ConditionPanel() {
        
        setName("Condition");
        setLayout(new MigLayout(
        	"fillx, ins 8, gap 10 6", 
        	"[][grow,fill]", 
        	"[][][][][]"));
        modeGroup = new ButtonGroup();
        
        labelRadio = new JRadioButton("Label");
        // Label mode starts selected, and its name field is the only input that is never disabled
        // below, so the form opens ready for a label.
        labelRadio.setSelected(true);
        labelRadio.addActionListener(new ConditionLabelListener(this));
        add(labelRadio, "cell 0 0, aligny center");
        JPanel rowLabel = new JPanel(new MigLayout("ins 0, gap 6", "[][grow,fill]", "[]"));
        rowLabel.setOpaque(false);
        rowLabel.add(new JLabel("Name:"));
        labelNameField = new JTextField();
        labelNameField.setColumns(15);
        rowLabel.add(labelNameField);
        add(rowLabel, "cell 1 0, growx");
        
        gotoRadio = new JRadioButton("Goto");
        gotoRadio.addActionListener(new ConditionGotoListener(this));
        add(gotoRadio, "cell 0 1, aligny center");
        JPanel rowGoto = new JPanel(new MigLayout("ins 0, gap 6", "[][grow,fill]", "[]"));
        rowGoto.setOpaque(false);
        rowGoto.add(new JLabel("Label:"));
        labelCombo = new JComboBox<String>();
        labelCombo.setMaximumRowCount(15);
        labelCombo.setEnabled(false);
        rowGoto.add(labelCombo);
        add(rowGoto, "cell 1 1, growx");
        
        ifRadio = new JRadioButton("if");
        ifRadio.addActionListener(new ConditionIfListener(this));
        add(ifRadio, "cell 0 2, aligny center");
        JPanel rowIf = new JPanel(new MigLayout(
        	"ins 0, gap 6", 
        	"[grow,fill][][grow,fill][][grow,fill]", 
        	"[]"));
        rowIf.setOpaque(false);
        varCombo = new JComboBox<String>();
        varCombo.setEnabled(false);
        ((JTextField) varCombo.getEditor().getEditorComponent()).setColumns(6);
        rowIf.add(varCombo);
        opCombo = new JComboBox<String>();
        opCombo.setModel(new DefaultComboBoxModel<String>(
        	new String[] { "<", "<=", "==", "!=", ">=", ">", "has" }));
        opCombo.setEnabled(false);
        opCombo.setEditable(false);
        rowIf.add(opCombo, "w 50!");
        valueField = new JTextField();
        valueField.setColumns(7);
        valueField.setEnabled(false);
        rowIf.add(valueField);
        gotoLabel = new JLabel("goto");
        rowIf.add(gotoLabel);
        targetCombo = new JComboBox<String>();
        targetCombo.setEnabled(false);
        rowIf.add(targetCombo);
        add(rowIf, "cell 1 2, growx");
        
        waitRtpRadio = new JRadioButton("Wait for RTP");
        waitRtpRadio.addActionListener(new ConditionWaitRtpListener(this));
        add(waitRtpRadio, "cell 0 3, aligny center");
        
        assertRadio = new JRadioButton("Assert");
        assertRadio.addActionListener(new ConditionAssertListener(this));
        add(assertRadio, "cell 0 4, aligny center");
        JPanel rowAssert = new JPanel(new MigLayout("ins 0, gap 6", "[][grow,fill]", "[]"));
        rowAssert.setOpaque(false);
        assertWhatCombo = new JComboBox<String>();
        assertWhatCombo.setModel(new DefaultComboBoxModel<String>(
        	new String[] { "status", "responseTime", "header", "body", "rtp" }));
        // Keeps the value field's tooltip in step with the chosen assertion kind, so the hint
        // lists the forms that kind accepts.
        assertWhatCombo.addActionListener(e -> assertValueField.setToolTipText(
        	tooltipFor(String.valueOf(assertWhatCombo.getSelectedItem()))));
        assertWhatCombo.setEnabled(false);
        assertWhatCombo.setEditable(false);
        rowAssert.add(assertWhatCombo, "w 120!");
        assertValueField = new JTextField();
        assertValueField.setColumns(7);
        // Starts with the status hint because status is the first item and the listener above has
        // not fired yet.
        assertValueField.setToolTipText(tooltipFor("status"));
        assertValueField.setEnabled(false);
        rowAssert.add(assertValueField);
        add(rowAssert, "cell 1 4, growx");
        
        // The radios join the group only after they are created; labelRadio is already selected,
        // so the group takes it as its selection and exactly one mode is set from the start.
        modeGroup.add(labelRadio);
        modeGroup.add(gotoRadio);
        modeGroup.add(ifRadio);
        modeGroup.add(waitRtpRadio);
        modeGroup.add(assertRadio);
        labelNameField.setEditable(true);

    }

    /**
     * The allowed forms show up when one is doing a specific assert
     */
    private static String tooltipFor(String what) {
        switch (what) {
        case "header": return 
        	"<html>A header of the last received message: its name<br>"
        	+ "and exists, absent, contains, equals or matches,<br>"
        	+ "e.g. <b>Contact exists</b>, <b>User-Agent contains Fortinet</b></html>";
        case "body": return 
        	"<html>The body (SDP) of the last received message:<br>"
        	+ "contains, matches, empty or notEmpty,<br>"
        	+ "e.g. <b>contains PCMU</b>, <b>matches m=video [1-9]</b></html>";
        case "responseTime": return 
        	"<html>The most milliseconds from the last request<br>"
        	+ "to its response, e.g. <b>500</b></html>";
        case "rtp": return 
        	"<html>The RTP received so far: packets, loss (%),<br>"
        	+ "jitter (ms) or mos, an operator and a number,<br>"
        	+ "e.g. <b>loss &lt;= 1</b>, <b>jitter &lt; 30</b>, "
        	+ "<b>mos &gt;= 3.8</b></html>";
        // status and any other text, including "null" from String.valueOf on a null item, fall
        // through to the status hint.
        default: return 
        	"<html>The code of the last response: a code, a class<br>"
        	+ "or several with |, e.g. <b>200</b>, <b>2xx</b>, "
        	+ "<b>180|183</b></html>";
        }
    }

    /**
     * Fills a combo with the names of the labels in the scenario.
     */
    static void fillLabelCombo(JComboBox combo) {
        // Clears the combo first and then adds each LABEL entry's name in registry order, so any
        // earlier selection is dropped; with no labels the combo stays empty and a goto apply
        // reports an error.
        int countEntries = EntryRegistry.countEntries();
        combo.removeAllItems();
        for(int i = 0; i < countEntries; i++) {
            if(EntryRegistry.getEntry(i).kind == ScenarioEntryKind.LABEL) {
                LabelStatement label = (LabelStatement)EntryRegistry.getEntry(i);
                combo.addItem(new String(label.name));
            }
        }
    }

    @Override
    public final JTree commit(JTree rules) {
        ScenarioEntry pick;
        if (labelRadio.isSelected()) {
            String name = labelNameField.getText().trim();
            // Rejects whitespace and any of ( ) < > ! = / %, so "retry_2" passes while "loop 1"
            // and "a=b" fail.
            if (name.isEmpty() || name.matches(".*[\\s()<>!=/%].*")) {
                ErrorDialogs.showErrorText(
                	"Give the label a name without spaces or condition operator characters", 
                	"Condition validation");
                return rules;
            }
            boolean duplicated = false;
            // Uses an exact, case-sensitive comparison against every existing label, so "Retry"
            // and "retry" can both exist.
            for (int i = 0; i < EntryRegistry.countEntries(); i++) {
                ScenarioEntry entry = EntryRegistry.getEntry(i);
                if (entry.kind == ScenarioEntryKind.LABEL 
                && name.equals(((LabelStatement) entry).name)) {
                    duplicated = true;
                    break;
                }
            }
            if (duplicated) {
                ErrorDialogs.showErrorText("A label with this name already exists", "Condition validation");
                return rules;
            }
            pick = new LabelStatement("label=" + name);
        }
        else if (gotoRadio.isSelected()) {
            // labelCombo is not editable, so the target can only be a name that fillLabelCombo
            // found the last time Goto fired.
            Object target = labelCombo.getSelectedItem();
            if (target == null || target.toString().trim().isEmpty()) {
                ErrorDialogs.showErrorText("Choose an existing label", "Condition validation");
                return rules;
            }
            pick = new GotoStatement("goto=" + target.toString());
        }
        else if (waitRtpRadio.isSelected()) {
            pick = new WaitRtpCommand("waitRTP");
        }
        else if (assertRadio.isSelected()) {
            Object what = assertWhatCombo.getSelectedItem();
            String value = assertValueField.getText().trim();
            if (what == null || value.isEmpty()) {
                ErrorDialogs.showErrorText(
                	"Choose what to assert and enter a value, for example:\n" 
                	+ tooltipFor(String.valueOf(what)).replaceAll("<[^>]+>", " "),
                	"Condition validation");
                return rules;
            }
            // The Assertion is built from text such as assert=status 2xx or assert=rtp loss <= 1,
            // and its kind2 tells whether that text was accepted.
            Assertion check = new Assertion("assert=" + what.toString() + " " + value);
            if (!(check.kind2 != AssertionKind.INVALID)) {
                ErrorDialogs.showErrorText(
                	check.kind2 == AssertionKind.INVALID ? check.message : null,
                	"Condition validation");
                return rules;
            }
            pick = check;
        }
        else {
            Object variable = varCombo.getSelectedItem();
            Object compare = opCombo.getSelectedItem();
            Object target = targetCombo.getSelectedItem();
            String value = valueField.getText().trim();
            // The combos return null when they have no items, for example the target combo when
            // the scenario has no labels.
            if (variable == null || compare == null || target == null || value.isEmpty()) {
                ErrorDialogs.showErrorText(
                	"Choose a variable, operator and target label, and enter a value", 
                	"Condition validation");
                return rules;
            }
            // Variable CCnt, operator >=, value 10 and label done build condition=if (CCnt >= 10)
            // goto done.
            pick = new ConditionStatement("condition=if (" + variable.toString() + " " 
            	+ compare.toString() + " " + value + ") goto " + target.toString());
        }
        
        // The registry is updated before the tree is rebuilt from it, so the returned tree shows
        // the new entry.
        EntryRegistry.insertEntry(pick, rules);
        EntryRegistry.populateTree(rules);
        return rules;
    }
}
