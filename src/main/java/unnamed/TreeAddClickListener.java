/*
 * Forwards every mouse click on the tree's add button to ScenarioPanel.addEntry.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TreeAddClickListener extends MouseAdapter {

	private ScenarioPanel scenarioPanel;

	TreeAddClickListener(ScenarioPanel scenarioPanel) {
		super();
		this.scenarioPanel = scenarioPanel;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		this.scenarioPanel.addEntry();
	}
}
