/*
 * Action listener for the Hide button: hides the scenario screen without disposing it, so no
 * window-closed handling runs, and sets the main panel's state.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideListener implements ActionListener {

    private ScenarioScreen owner;

HideListener(ScenarioScreen owner) {
    this.owner = owner;
}

@Override
public final void actionPerformed(ActionEvent evt) {
    ScenarioScreen dialog = owner;
    dialog.setVisible(false); 
    dialog.mainWindow.mainFrame.controller.setState(1);
}
}
