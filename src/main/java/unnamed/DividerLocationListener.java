/*
 * Waits for the hierarchy event in which the split pane becomes showing with a nonzero height,
 * sets its divider to 40% of that height, then removes itself so later showing or hiding keeps the
 * user's divider.
 */
package unnamed;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JSplitPane;

/**
 * Sets the split location once, after the split pane is displayed.
 */
final class DividerLocationListener implements HierarchyListener {

	DividerLocationListener(ScenarioPanel scenarioPanel, JSplitPane splitPane) {
		this.splitPane = splitPane;
		this.scenarioPanel = scenarioPanel;
	}

	/** Internal reference to the split pane being adjusted. */
	private JSplitPane splitPane;

	private ScenarioPanel scenarioPanel;

	@Override
	public final void hierarchyChanged(HierarchyEvent evt) {
		// A proportional location is computed from the current size, so it has no useful effect
		// before the pane is on screen with a height.
		if ((evt.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && this.splitPane.isShowing()
				&& this.splitPane.getHeight() > 0) {
			this.splitPane.setDividerLocation(0.4);
			this.splitPane.removeHierarchyListener(this);
		}
	}
}
