/*
 * Menu item that hands the main window to ValidateScenarioListener, which does all the work.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class ValidateScenarioItem extends JMenuItem {

    public ValidateScenarioItem(MainFrame mainWindow) {

        super("Validate Scenario");

        addActionListener(new ValidateScenarioListener(this, mainWindow));
    }
}
