/*
 * Provides a modeless dialog with Find and Replace fields that replaces every literal occurrence
 * of the find text in a given JTextArea. Typing in either field re-enables the buttons through key
 * listeners. A successful replace disables Replace until the next keystroke, sets the
 * ScenarioPanel's editing flag and appends '*' to the main window title. Close disposes the
 * dialog.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class FindReplaceDialog extends JDialog {

    private JButton closeButton;
    private ScenarioPanel editor;
    private JButton replaceButton;
    private JTextField replaceField;
    private JPanel buttonPanel;
    private JTextField findField;
    private JTextArea textArea;

    public FindReplaceDialog(ScenarioPanel sPanel, JTextArea textArea) {
        super();
        setMinimumSize(new Dimension(190, 150));
        setTitle("Find and Replace");
        this.setResizable(false);
        this.buttonPanel = new JPanel(new MigLayout("fill", "[left] [right,grow]"));
        JLabel findLabel = new JLabel("Find:");
        this.buttonPanel.add(findLabel, "gaptop 10");
        this.findField = new JTextField();
        this.buttonPanel.add(this.findField, "span, growx, wrap");
        JLabel replaceLabel = new JLabel("Replace:");
        this.buttonPanel.add(replaceLabel, "gaptop 10");
        this.replaceField = new JTextField();
        this.replaceField.addKeyListener(new FindFieldKeyListener(this));
        this.buttonPanel.add(this.replaceField, "span, growx, wrap");
        this.replaceButton = new JButton("Replace");
        this.buttonPanel.add(this.replaceButton, "center, spanx, split 2, gaptop 10");
        this.replaceButton.addActionListener(new ReplaceActionListener(this));
        this.closeButton = new JButton("Close");
        this.buttonPanel.add(this.closeButton, "align center, gaptop 10");
        this.closeButton.addActionListener(new CloseActionListener(this));
        this.buttonPanel.setToolTipText("Text to replace");
        this.add(this.buttonPanel);
        // 2 is WindowConstants.DISPOSE_ON_CLOSE, so the window's close box disposes the dialog
        // just as the Close button does.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.findField.addKeyListener(new FindKeyListener(this));
        this.pack();
        this.textArea = textArea;
        // Places the dialog over the text area it edits.
        this.setLocationRelativeTo(textArea);
        this.editor = sPanel;
    }

    final void applyReplace() {
        this.textArea.getText();
        String text = this.textArea.getText();
        // An empty text area stops the replace with an error and changes nothing.
        if (text.equals("")) {
            ErrorDialogs.showErrorText("No SIP messages have been selected", "Find And Replace");
            return;
        }
        String string1 = this.findField.getText();
        String string2 = this.replaceField.getText();
        // An empty find string is refused; String.replace with an empty target would insert the
        // replacement around every character, turning 'ab' into 'xaxbx'.
        if (string1.equals("")) {
            ErrorDialogs.showErrorText("Find field needs to have some value", "Find And Replace");
            return;
        }
        // String.replace matches literally, not as a regex, and replaces every occurrence: find
        // 'a' with 'b' turns 'aXa' into 'bXb'.
        String textafterReplace = text.replace(string1, string2);
        this.textArea.setText(textafterReplace);
        // Stays disabled until a key is typed in either field, which calls enableButtons.
        this.replaceButton.setEnabled(false);
        this.editor.editing = true;
        MainFrame mainFrame = this.editor.mainFrame.controller;
        mainFrame.setTitle(mainFrame.getTitle() + "*");  //add asterisk to the main window title

    }

    /**
     * Called on every keystroke in either text field to make Replace and Close usable again.
     */
    public final void enableButtons() {
        this.replaceButton.setEnabled(true);
        this.closeButton.setEnabled(true);
    }
}
