/*
 * Forwards the TCP button's action to ProtocolPanel.applyTransport, which reads the current
 * selection rather than this event.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProtocolTcpListener implements ActionListener {
	private ProtocolPanel panel;

	ProtocolTcpListener(ProtocolPanel panel) {
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent event) {
		this.panel.applyTransport();
	}
}
