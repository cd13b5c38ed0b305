/*
 * Action listener for the Close button that stops the run, saves what is due and disposes the
 * scenario screen.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseListener implements ActionListener {

CloseListener(ScenarioScreen owner) {
    this.owner = owner;
}
    private ScenarioScreen owner;

@Override
public final void actionPerformed(ActionEvent evt) {
    owner.closeScenario();
}
}
