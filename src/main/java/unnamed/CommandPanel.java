/*
 * Builds a Swing form for adding one command entry to a scenario and turns the chosen command into
 * a ScenarioEntry when applied. Seven radio buttons share one ButtonGroup, and each radio's
 * listener calls updateEnabled so that only the chosen command's inputs stay editable. apply tests
 * the radios in a fixed order and validates the selected command's fields. On an error it shows a
 * dialog and returns the tree untouched. Otherwise it builds an entry from a text line such as
 * cmd_Pause=500, inserts it into EntryRegistry, rebuilds the tree from the registry and returns
 * the same JTree.
 */
package unnamed;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import net.miginfocom.swing.MigLayout;

/**
 * The constructor creates every input field, and both the radio listeners and apply read those
 * fields, so all of them are non-null once construction has finished.
 */
public final class CommandPanel extends ActionPanel {
	
	// Only one of these is ever set: Pause, a new remote, a new dialog (a new
	// call), a special command (setCC), waiting for RTP from the peer, waiting
	// a certain number of decoded pictures of incoming H.264 video, or setting a
	// variable from a value of the last message
	private ButtonGroup buttonGroup;
    private JRadioButton newDialogRadio;
    private JRadioButton pauseRadio;
    private JTextField   pauseField;
    private JRadioButton setRemoteRadio;
    private JTextField   remoteAddressField;
    private JRadioButton specialRadio;
    private JTextField   specialField;
    private JRadioButton waitRtpRadio;
    private JRadioButton waitVideoRadio;
    /**
     * Number of pictures to wait for, from 1 to 100000 and starting at 1; apply writes it into the
     * waitVideo line as is.
     */
    private JSpinner     picturesSpinner;
    /**
     * Time limit in whole seconds, from 1 to 3600 and starting at 15; apply multiplies it by 1000,
     * so the largest value gives 3600000 ms, well inside int range.
     */
    private JSpinner     timeoutSpinner;
    private JRadioButton setVariableRadio;
    private JTextField   variableNameField;
    /**
     * Editable, so apply reads the editor text and a header missing from the list can still be
     * typed.
     */
    private JComboBox    headerCombo;
    private JTextField   expressionField;

    /**
     * Create the panel.
     */
    public CommandPanel() {
        
        setName("Command");
        
        setLayout(new MigLayout(
        	"fillx, ins 8, gap 10 6", 
        	"[grow,fill][grow,fill]", 
        	"[][][][]"));
        
        // The group must exist before the first createRadio call, because that method adds each
        // new radio to it.
        buttonGroup = new ButtonGroup();
        
        pauseRadio = createRadio(
        	"Pause", 
        	"Wait for a time. The value is in milliseconds, or a keyword such as [$delay] (a variable set earlier in the scenario)");
        // Pause starts selected, and a ButtonGroup never clears its selection on a click, so from
        // here on exactly one radio is selected; apply's final else branch depends on this.
        pauseRadio.setSelected(true);
        JPanel rowPause = createPanel();
        rowPause.add(pauseRadio);
        pauseField = new JTextField(6);
        rowPause.add(pauseField, "growx");
        rowPause.add(new JLabel("[ms]"));
        add(rowPause, "cell 0 0");
        
        setRemoteRadio = createRadio(
        	"Set Remote", 
        	"Send the next messages to this address and port");
        JPanel rowRemote = createPanel();
        rowRemote.add(setRemoteRadio);
        remoteAddressField = new JTextField();
        remoteAddressField.setColumns(9);
        remoteAddressField.setEnabled(false);
        rowRemote.add(remoteAddressField, "growx");
        add(rowRemote, "cell 1 0");
        
        newDialogRadio = createRadio(
        	"New Dialog", 
        	"The messages after this entry are a new dialog (a new call)");
        JPanel rowNewDialog = createPanel();
        rowNewDialog.add(newDialogRadio);
        add(rowNewDialog, "cell 0 1");
        
        specialRadio = createRadio("Special Command", "Set maximum concurrent calls: setCC(number or [$variable])");
        JPanel rowSpecial = createPanel();
        rowSpecial.add(specialRadio);
        specialField = new JTextField(9);
        rowSpecial.add(specialField, "growx");
        add(rowSpecial, "cell 1 1");
        
        waitRtpRadio = createRadio(
        	"Wait RTP",
        	"The scenario goes on when the first RTP packet from the other side arrives (there is no time limit)");
        JPanel rowWaitRtp = createPanel();
        rowWaitRtp.add(waitRtpRadio);
        add(rowWaitRtp, "cell 0 2");
        
        String videoHint =
        	"The call waits until this many pictures of the incoming H.264 video have been decoded, "
        	+ "and fails if they do not come within the time";
        waitVideoRadio = createRadio("Wait video", videoHint);
        JPanel rowWaitVideo = createPanel();
        rowWaitVideo.add(waitVideoRadio);
        picturesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
        picturesSpinner.setToolTipText(videoHint);
        rowWaitVideo.add(picturesSpinner, "w 50!");
        rowWaitVideo.add(new JLabel("pictures, max"));
        timeoutSpinner = new JSpinner(new SpinnerNumberModel(15, 1, 3600, 1));
        timeoutSpinner.setToolTipText("The call fails if the pictures do not come within this time");
        rowWaitVideo.add(timeoutSpinner, "w 46!");
        rowWaitVideo.add(new JLabel("s"));
        add(rowWaitVideo, "cell 1 2");
        
        setVariableRadio = createRadio(
        	"Set variable",
        	"<html>Gives a variable a value; the scenario uses it as [$name].<br>"
        	+ "Header <b>-</b> and <b>=500</b> or <b>=[$a]+1000</b>: a number or a sum.<br>"
        	+ "A header and an expression with <b>*</b> (To: and <b>tag=*</b>):<br>"
        	+ "the part of that header of the last message.<br>"
        	+ "Header <b>-</b> with a <b>*</b>: the whole last message.</html>");
        // This row has its own five-column layout instead of createPanel's three columns, because
        // it holds a name field, a label, the header combo and the expression field.
        JPanel rowSetVariable = new JPanel(new MigLayout(
        	"ins 0, gap 6",
        	"[][grow,fill][][70!][grow,fill]",
        	"[]"));
        rowSetVariable.setOpaque(false);
        rowSetVariable.add(setVariableRadio);
        variableNameField = new JTextField(6);
        variableNameField.setToolTipText("Name of the variable (no spaces); the scenario uses [$name]");
        rowSetVariable.add(variableNameField, "growx");
        rowSetVariable.add(new JLabel("from"));
        headerCombo = new JComboBox<String>(new String[] { 
        	"-", "startline", "To:", "From:", "Call-ID:", "Contact:", 
        	"CSeq:", "Via:", "Record-Route:", "Refer-To:", "Event:" });
        headerCombo.setEditable(true);
        headerCombo.setToolTipText("The header of the last message to take the value from, or - for a number or the whole message");
        rowSetVariable.add(headerCombo);
        expressionField = new JTextField(9);
        expressionField.setToolTipText("=500, =[$a]+1000 or an expression with a *, for example tag=*");
        rowSetVariable.add(expressionField, "growx");
        add(rowSetVariable, "cell 0 3, span 2, growx");
        
        // Must run last because it touches every field and would throw a NullPointerException if
        // called earlier; with Pause selected it leaves only the pause field enabled.
        updateEnabled();

    }

    /**
     * A transparent row for a radio button and its fields.
     */
    private static JPanel createPanel() {
    	JPanel panel = new JPanel(new MigLayout(
    		"ins 0, gap 6",
    		"[][grow,fill][]",
    		"[]"));
    	panel.setOpaque(false);
    	return panel;
    }

    /**
     * A radio button in the group that updates which fields are enabled.
     */
    private JRadioButton createRadio(String text, String toolTip) {
    	JRadioButton radio = new JRadioButton(text);
        radio.setToolTipText(toolTip);
        buttonGroup.add(radio);
        // Each radio gets its own listener pointing back to this panel, so a click on any radio,
        // even the one already selected, recomputes the enabled state of every field.
        radio.addActionListener(new CommandRadioListener(this));
        return radio;
    }

    /**
     * Enables only the fields of the chosen command.
     */
	final void updateEnabled() {
        // Each input follows its own radio, so only the selected command's fields are enabled; New
        // Dialog and Wait RTP have no inputs, so choosing either disables everything.
        pauseField.setEnabled(pauseRadio.isSelected());
        remoteAddressField.setEnabled(setRemoteRadio.isSelected());
        specialField.setEnabled(specialRadio.isSelected());
        picturesSpinner.setEnabled(waitVideoRadio.isSelected());
        timeoutSpinner.setEnabled(waitVideoRadio.isSelected());
        variableNameField.setEnabled(setVariableRadio.isSelected());
        headerCombo.setEnabled(setVariableRadio.isSelected());
        expressionField.setEnabled(setVariableRadio.isSelected());
    }

	/**
	 * Returns the tree it was given in every case; a validation error returns before anything is
	 * inserted, so the registry and the tree stay unchanged.
	 */
	@Override
	public final JTree commit(JTree rules) {
        ScenarioEntry command;
        if (pauseRadio.isSelected()) {
            String value = pauseField.getText().trim();
            if (value.isEmpty()) {
                ErrorDialogs.showErrorText("You have to provide a value", "Command validation");
                return rules;
            }
            // Either the number of milliseconds, or one keyword in brackets
            if (!isNonNegativeInt(value) && !value.matches("\\[[^\\[\\]\\s]+\\]")) {
                ErrorDialogs.showErrorText(
                	"Pause must be a non-negative number of milliseconds or one keyword, such as [$delay]", 
                	"Command validation");
                return rules;
            }
            // The trimmed text is kept as typed, so "007" passes the number check and is stored as
            // cmd_Pause=007.
            command = new PauseCommand("cmd_Pause=" + value);
        }
        else if (setRemoteRadio.isSelected()) {
            String rem = remoteAddressField.getText().trim();
            if (rem.isEmpty()) {
                ErrorDialogs.showErrorText("Provide a remote address (and optional port)", "Command validation");
                return rules;
            }
            // Any non-empty trimmed text is accepted and appended unchanged after cmd_setRemote=.
            command = new SetRemoteCommand("cmd_setRemote=" + rem);
        }
        else if (newDialogRadio.isSelected()) {
            command = new NewDialogCommand("cmd_NewDialog");
        }
        else if (waitRtpRadio.isSelected()) {
            command = new WaitRtpCommand("waitRTP");
        }
        else if (setVariableRadio.isSelected()) {
            String varName = variableNameField.getText().trim();
            // Reads the combo's editor rather than getSelectedItem, so text typed into the
            // editable combo counts even before it becomes a selection.
            String header = headerCombo.getEditor().getItem().toString().trim();
            String expression = expressionField.getText().trim();
            
            // All three parts are required; a header of "-" counts as given.
            if (varName.isEmpty() || header.isEmpty() || expression.isEmpty()) {
                ErrorDialogs.showErrorText("Give the variable a name, a header (or -) and an expression", "Command validation");
                return rules;
            }
            // Spaces and quotes are refused because the built line separates the name from the
            // header with a space and wraps the header and the expression in double quotes.
            if (varName.matches(".*[\\s\"].*") || header.matches(".*[\\s\"].*")) {
                ErrorDialogs.showErrorText("The name and the header cannot have spaces or quotes", "Command validation");
                return rules;
            }
            // The name cannot start with a number
            if (!varName.matches("[A-Za-z_][A-Za-z0-9_]*") || expression.contains("\"")) {
                ErrorDialogs.showErrorText(
                	"Use a variable name made of letters, numbers and underscores; expressions cannot contain quotes", 
                	"Command validation");
                return rules;
            }
            // Accepts either an assignment such as =500 or =[$a]+1000, or a pattern with a star
            // such as tag=*; a bare "500" is refused.
            if (!expression.startsWith("=") && !expression.contains("*")) {
                ErrorDialogs.showErrorText(
                	"The expression is =value (for example =500) or has a * where the value is (for example tag=*)", 
                	"Command validation");
                return rules;
            }
            // Name callTag, header To: and expression tag=* build set_Variable=callTag "To:"
            // "tag=*".
            command = new SetVariableAction("set_Variable=" + varName + " \"" + header + "\" \"" + expression + "\"");
        }
        else if (waitVideoRadio.isSelected()) {
            // Without the commit, getValue returns the last committed value, so a number typed but
            // not yet confirmed would be ignored; text that is not a number makes commitEdit throw
            // ParseException.
            try {
            	// Commit the typed text before reading the values
                picturesSpinner.commitEdit();
                timeoutSpinner.commitEdit();
            }
            catch (ParseException | IllegalArgumentException exc) {
                ErrorDialogs.showErrorText("The number of pictures and the time have to be numbers", "Command validation");
                return rules;
            }
            // Both models were built with int arguments, so their values are Integers and the
            // casts unbox them.
            int pictures = (int) picturesSpinner.getValue();
            int timeoutSecs = (int) timeoutSpinner.getValue();
            // 25 pictures with a 15 s limit give waitVideo=25;timeout=15000, with the timeout in
            // milliseconds.
            command = new WaitVideoCommand("waitVideo=" + pictures + ";timeout=" + (timeoutSecs * 1000));
        }
        else {
            // Contiene setCC(12)
            String special = specialField.getText().trim();
            // matches() requires the whole trimmed text to be setCC(...), with the case exactly as
            // written and no parentheses inside; group 1 is the argument.
            Matcher specialCC = Pattern.compile("setCC\\(([^()]*)\\)").matcher(special);
            // The trimmed argument must be a non-negative int such as 12, or a reference such as
            // [$limit] whose name starts with a letter or underscore; setCC( 12 ) also passes, and
            // its inner spaces stay in the stored text.
            if (!specialCC.matches() 
            	|| !(isNonNegativeInt(specialCC.group(1).trim()) || specialCC.group(1).trim().matches("\\[\\$[A-Za-z_][A-Za-z0-9_]*\\]"))) {
                ErrorDialogs.showErrorText(
                	"Enter setCC with a non-negative number or a previously set variable, for example setCC(12) or setCC([$limit])", 
                	"Command validation");
                return rules;
            }
            // Reached only with Special Command selected, because every other radio is tested
            // above and one radio is always selected; the whole trimmed text follows cmd_Spec=.
            command = new SpecialCommand("cmd_Spec=" + special);
        }
        
        // The registry is updated first and the tree is then rebuilt from it, so the returned tree
        // shows the new entry.
        EntryRegistry.insertEntry(command, rules);
        EntryRegistry.populateTree(rules);
        return rules;
    }

    /**
     * Any text that Integer.parseInt rejects, including values beyond int range, yields false
     * instead of an exception.
     */
    private static boolean isNonNegativeInt(String text) {
        try {
            return Integer.parseInt(text) >= 0;
        }
        catch (NumberFormatException exc) {
            return false;
        }
    }

}
