/*
 * Menu action for Save Scenario As that looks up frame.mainPanel.programPanel at click time and
 * calls its saveScenarioAs.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveScenarioAsListener implements ActionListener {

    private MainFrame frame;

    SaveScenarioAsListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        frame.mainPanel.programPanel.saveScenarioAs();
    }

}
