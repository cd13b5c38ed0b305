/*
 * Copies the Scenario Logging checkbox state into the shared Settings flag each time the item is
 * toggled; nothing is written to Preferences here.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScenarioLoggingListener implements ActionListener {

    private OptionsMenu menu;

    ScenarioLoggingListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (menu.scenarioLogging.isSelected()) {
            Settings.getInstance().scenarioLogging = true;
        } else {
            Settings.getInstance().scenarioLogging = false;
        }
    }
}
