/*
 * Saves the total-calls field into the registry and Settings, via ScenarioPanel.saveTotalCalls,
 * each time the field loses focus.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class TotalCallsFocusListener extends FocusAdapter {

	private ScenarioPanel scenarioPanel;

	TotalCallsFocusListener(ScenarioPanel scenarioPanel) {
		super();
		this.scenarioPanel = scenarioPanel;
	}

	@Override
	public final void focusLost(FocusEvent e) {
		this.scenarioPanel.saveTotalCalls();
	}
}
