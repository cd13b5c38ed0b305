/*
 * Forwards the WS button's action to ProtocolPanel.applyTransport, which reads the selection
 * rather than this event.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProtocolWsListener implements ActionListener {
	private ProtocolPanel panel;

	ProtocolWsListener(ProtocolPanel panel) {
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent event) {
		this.panel.applyTransport();
	}
}
