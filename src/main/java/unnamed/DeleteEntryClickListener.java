/*
 * Forwards every mouse click on the tree's delete button to ScenarioPanel.deleteSelectedEntries,
 * which removes the selected rows' entries.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DeleteEntryClickListener extends MouseAdapter {

	private ScenarioPanel scenarioPanel;

	DeleteEntryClickListener(ScenarioPanel scenarioPanel) {
		super();
		this.scenarioPanel = scenarioPanel;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		this.scenarioPanel.deleteSelectedEntries();
	}
}
