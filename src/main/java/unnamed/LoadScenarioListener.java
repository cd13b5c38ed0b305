/*
 * Menu action for Load Scenario that asks the frame's current mainPanel.programPanel to load a
 * scenario on each click.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoadScenarioListener implements ActionListener {

    private MainFrame frame;

    LoadScenarioListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        frame.mainPanel.programPanel.openScenario();
    }

}
