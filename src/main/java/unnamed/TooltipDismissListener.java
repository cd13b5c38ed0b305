/*
 * When the window opens, saves the shared ToolTipManager dismiss delay and sets it to
 * Integer.MAX_VALUE; when the window closes, restores the saved delay. The manager is global, so
 * the long delay affects every component while the window is open.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ToolTipManager;

/**
 * The tooltips of the dialog stay on the screen while the dialog is open.
 */
final class TooltipDismissListener extends WindowAdapter {

	TooltipDismissListener(TraceToScenarioDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void windowOpened(WindowEvent e) {
		savedDelay = ToolTipManager.sharedInstance().getDismissDelay();
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	@Override
	public final void windowClosed(WindowEvent e) {
		ToolTipManager.sharedInstance().setDismissDelay(savedDelay);
	}

	private int savedDelay;
	private TraceToScenarioDialog owner;
}
