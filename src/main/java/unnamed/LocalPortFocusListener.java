/*
 * Copies the panel's port field into Settings.localPort on every focus loss, reading the
 * package-private field directly.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class LocalPortFocusListener extends FocusAdapter {

	LocalPortFocusListener(LocalPortPanel panel) {
		super();
		this.panel = panel;
	}

	/** Internal reference to the parent panel. */
	private LocalPortPanel panel;

	@Override
	public final void focusLost(FocusEvent e) {
		// Persist the local port value when focus leaves
		int newPort = Integer.parseInt(this.panel.localPortField.getText());
		// Non-integer text makes parseInt throw here, so Settings keeps the previous port.
		Settings.getInstance().localPort = newPort;
	}
}
