/*
 * Stores the path field's text in Settings.logFile whenever the field loses focus, even an empty
 * text, unlike updatePathEnabled.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RemotePathFocusListener extends FocusAdapter {
	private RemoteServerPanel panel;

	RemotePathFocusListener(RemoteServerPanel panel) {
		this.panel = panel;
	}

	public final void focusLost(FocusEvent event) {
		Settings.getInstance().logFile = this.panel.remotePathField.getText();
	}
}
