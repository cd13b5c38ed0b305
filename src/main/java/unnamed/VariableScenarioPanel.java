/*
 * Builds a form for defining one scenario variable, with four rows: a value taken from a header by
 * an expression, the SDP body, the remote IP and port, or a random number in a range. Each row has
 * a radio button in the left column and its input fields in the right column. All four radio
 * buttons share one ButtonGroup, so only one row is chosen. commit reads the chosen row, validates
 * it and builds a command string. It wraps that string in the matching ScenarioEntry type, inserts
 * it into the given tree through EntryRegistry, and repopulates the tree. On a validation failure
 * it shows an error dialog and returns the tree unchanged.
 */
package unnamed;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import net.miginfocom.swing.MigLayout;

public final class VariableScenarioPanel extends ActionPanel {

    /**
     * Holds the four radio buttons so that selecting one clears the others; commit's if/else chain
     * depends on this single selection.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();

    private JLabel endLabel;
    private JLabel varLabel;
    private JLabel headerLabel;
    private JLabel remoteLabel;
    private JLabel sdpVarLabel;
    private JLabel randVarLabel;
    private JLabel exprLabel;
    private JLabel startLabel;
    private JTextField endField;
    private JTextField varField;
    private JTextField headerField;
    private JTextField remoteVarField;
    private JTextField sdpVarField;
    private JTextField startField;
    private JTextField randVarField;
    private JTextField exprField;
    private JRadioButton varRadio;
    private JRadioButton randRadio;
    private JRadioButton remoteRadio;
    private JRadioButton sdpRadio;

    public VariableScenarioPanel() {
        this.setToolTipText("Variable that extracts value from a header");
        this.setName("Variables");
        // Column 0 holds the radio buttons at cell 0 n, and the growing column 1 holds each row's
        // inner field panel at cell 1 n, for rows 0 to 3.
        this.setLayout(new MigLayout("fillx, ins 8, gap 10 6", "[][grow,fill]", "[][][][]"));
        this.varRadio = new JRadioButton();
        this.varRadio.setToolTipText("Variable that extracts a value from a header");
        // The header row is selected from the start, so commit takes the header branch unless the
        // user picks another row.
        this.varRadio.setSelected(true);
        this.buttonGroup.add(this.varRadio);
        this.add(this.varRadio, "cell 0 0, aligny center");

        //Value var settings
        JPanel panel0 = new JPanel(new MigLayout("ins 0, gap 6", "[right][grow,fill]12[right][grow,fill]12[right][grow,fill]", "[]"));
        panel0.setOpaque(false);
        this.varLabel = new JLabel("Var:");
        panel0.add(this.varLabel);
        this.varField = new JTextField("toTag");
        // 2 is SwingConstants.LEFT.
        this.varField.setHorizontalAlignment(JTextField.LEFT);
        this.varField.setColumns(6);
        this.varField.setToolTipText("Variable that extracts a value from a header");
        panel0.add(this.varField);
        this.headerLabel = new JLabel("Header:");
        panel0.add(this.headerLabel);
        this.headerField = new JTextField("To");
        this.headerField.setColumns(6);
        this.headerField.setToolTipText("Variable that extracts a value from a header");
        panel0.add(this.headerField);
        this.exprLabel = new JLabel("Expr:");
        this.exprLabel.setToolTipText("Variable that extracts a value from a header");
        panel0.add(this.exprLabel);
        this.exprField = new JTextField("tag=*");
        this.exprField.setColumns(6);
        panel0.add(this.exprField);
        this.add(panel0, "cell 1 0, growx");

        //sdpVar
        this.sdpRadio = new JRadioButton();
        this.sdpRadio.setToolTipText("Variable which stores the content of the SDP body");
        this.buttonGroup.add(this.sdpRadio);
        this.add(this.sdpRadio, "cell 0 1, aligny center");

        JPanel panel1 = new JPanel(new MigLayout("ins 0, gap 6", "[][grow,fill]", "[]"));
        panel1.setOpaque(false);
        this.sdpVarLabel = new JLabel("Save SDP to variable:");
        panel1.add(this.sdpVarLabel);
        this.sdpVarField = new JTextField("sdp1");
        this.sdpVarField.setColumns(5);
        this.sdpVarField.setToolTipText("Variable which stores the content of the SDP body");
        panel1.add(this.sdpVarField);
        this.add(panel1, "cell 1 1, growx");

        //remoteVar
        this.remoteRadio = new JRadioButton();
        this.buttonGroup.add(this.remoteRadio);
        this.add(this.remoteRadio, "cell 0 2, aligny center");
        JPanel panel2 = new JPanel(new MigLayout("ins 0, gap 6", "[][grow,fill]", "[]"));
        panel2.setOpaque(false);
        this.remoteLabel = new JLabel("Save remote IP and port to variable:");
        panel2.add(this.remoteLabel);
        this.remoteVarField = new JTextField("rem1");
        this.remoteVarField.setColumns(6);
        panel2.add(this.remoteVarField);
        this.add(panel2, "cell 1 2, growx");

        //randValue gen
        this.randRadio = new JRadioButton();
        this.randRadio.setToolTipText("Random value variable");
        this.buttonGroup.add(this.randRadio);
        this.add(this.randRadio, "cell 0 3, aligny center");

        JPanel panel3 = new JPanel(new MigLayout("ins 0, gap 6", "[right][grow,fill]12[right][grow,fill]12[right][grow,fill]", "[]"));
        panel3.setOpaque(false);
        this.randVarLabel = new JLabel("RandVar:");
        this.randVarLabel.setToolTipText("Random value variable");
        panel3.add(this.randVarLabel);
        this.randVarField = new JTextField("rndVal");
        this.randVarField.setColumns(6);
        this.randVarField.setToolTipText("Random value variable");
        panel3.add(this.randVarField);
        this.startLabel = new JLabel("Start:");
        this.startLabel.setToolTipText("Random value variable");
        panel3.add(this.startLabel);
        this.startField = new JTextField("1000");
        this.startField.setColumns(6);
        // commit checks Start and End only for being empty; any numeric checking comes from
        // NumberInputVerifier.
        this.startField.setInputVerifier(new NumberInputVerifier());
        this.startField.setToolTipText("Random value variable");
        panel3.add(this.startField);
        this.endLabel = new JLabel("End:");
        this.endLabel.setToolTipText("Random value variable");
        panel3.add(this.endLabel);
        this.endField = new JTextField("2000");
        this.endField.setColumns(6);
        this.endField.setInputVerifier(new NumberInputVerifier());
        this.endField.setToolTipText("Random value variable");
        panel3.add(this.endField);
        this.add(panel3, "cell 1 3, growx");
    }

    /**
     * Returns the same tree instance on every path; the tree changes only when an entry is
     * actually built.
     */
    @Override
    public final JTree commit(JTree tree) {
        ScenarioEntry act = null;

        String value0 = this.varField.getText();
        String value1 = this.headerField.getText();
        String value2 = this.exprField.getText();
        String value3 = this.sdpVarField.getText();

        if (this.varRadio.isSelected()) {
            // An empty variable name aborts before anything is added to the tree.
            if (value0.equals("")) {
                ErrorDialogs.showErrorText("You have to provide a variable name", "Variable operation validation");
                return tree;
            }
            // An empty header is sent as '-', so the space-separated command keeps a token between
            // the variable and the expression.
            if (value1.equals("")) {
                value1 = "-";
            }
            // The expression must be non-empty and contain '*' or '='. With the defaults this
            // builds 'set_Variable=toTag To tag=*'.
            if (!value2.equals("") && (value2.contains("*") || value2.contains("="))) {
                act = new SetVariableAction("set_Variable=" + value0 + " " + value1 + " " + value2);
            } else {
                ErrorDialogs.showErrorText("You have to provide an expression with '*' or assignment with '='", "Variable operation validation");
                return tree;
            }
        } else if (this.sdpRadio.isSelected()) {
            if (value3.equals("")) {
                ErrorDialogs.showErrorText("You have to provide an SDP variable name", "Variable Setting Error");
                return tree;
            }
            // With the default name this builds 'sdp1=save(SDP)'.
            act = new SdpVariableCommand(this.sdpVarField.getText() + "=save(SDP)");
        } else if (this.remoteRadio.isSelected()) {
            if (this.remoteVarField.getText().equals("")) {
                ErrorDialogs.showErrorText("You have to provide a remote variable name", "Variable Setting Error");
                return tree;
            }
            // Uses the same SdpVariableCommand type as the SDP branch and differs only in the
            // saved source. With the defaults it builds 'rem1=save(REMOTE_IP_PORT)'.
            act = new SdpVariableCommand(this.remoteVarField.getText() + "=save(REMOTE_IP_PORT)");
        } else if (this.randVarField.getText().equals("") || this.startField.getText().equals("") || this.endField.getText().equals("")) {
            ErrorDialogs.showErrorText("You have to set all the values", "Random value variable");
            return tree;
        } else {
            // With the defaults the entry text is 'rndVal=rand[1000-2000]'.
            String entry = this.randVarField.getText() + "=rand[" + this.startField.getText() + "-" + this.endField.getText() + "]";
            act = new RandomVariableCommand(entry);
        }
        // The entry is inserted first, and the tree is then repopulated from the registry so that
        // the displayed tree shows it.
        EntryRegistry.insertEntry(act, tree);
        EntryRegistry.populateTree(tree);

        return tree;
    }
}
