/*
 * Menu action for Save Scenario that reaches programPanel through the frame on every click and
 * calls saveScenario.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveScenarioListener implements ActionListener {

    private MainFrame frame;

    SaveScenarioListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        frame.mainPanel.programPanel.saveScenario();
    }

}
