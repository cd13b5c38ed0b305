/*
 * Action listener for the Start button that starts a new run of the scenario screen, after its
 * license check.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartListener implements ActionListener {
    

    private ScenarioScreen owner;

StartListener(ScenarioScreen owner) {
    this.owner = owner;
}

@Override
public final void actionPerformed(ActionEvent evt) {
    owner.startRun();
}

    }
