/*
 * Menu entry labelled CLI Wizard that opens a new CliWizardDialog over the main frame each time it
 * is chosen.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class CliWizardMenuItem extends JMenuItem {

    public CliWizardMenuItem(MainFrame mainFrame) {
        super("CLI Wizard");
        setToolTipText("Choose how to run SIP Inspector and get the command line that runs it from a terminal or a CI job");
        addActionListener(e -> new CliWizardDialog(mainFrame).setVisible(true));
    }
}
