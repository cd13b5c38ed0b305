/*
 * On Back, shows the "startingPanel" card of the main frame, disables two controller components
 * and closes the main frame's transport.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackActionListener implements ActionListener {

	BackActionListener(ScenarioPanel scenarioPanel) {
		this.scenarioPanel = scenarioPanel;
	}

	private ScenarioPanel scenarioPanel;

	@Override
	public final void actionPerformed(ActionEvent evt) {
		// The main frame's layout must be a CardLayout, or this cast throws.
		CardLayout l = (CardLayout) this.scenarioPanel.mainFrame.getLayout();
		l.show(this.scenarioPanel.mainFrame, "startingPanel");
		this.scenarioPanel.mainFrame.controller.saveAsMenuItem.setEnabled(false);
		this.scenarioPanel.mainFrame.controller.saveMenuItem.setEnabled(false);
		// Close the transport
		this.scenarioPanel.mainFrame.session.close();
	}
}
