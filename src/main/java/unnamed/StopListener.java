/*
 * Action listener for the Stop button that stops the scenario screen's run and switches it to the
 * stopped state.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StopListener implements ActionListener {

    private ScenarioScreen owner;

StopListener(ScenarioScreen owner) {
    this.owner = owner;
}

@Override
public final void actionPerformed(ActionEvent evt) {
    owner.stopRun();
}

}
