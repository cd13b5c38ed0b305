/*
 * Forwards the UDP button's action to ProtocolPanel.applyTransport, which reads the current
 * selection rather than this event.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProtocolUdpListener implements ActionListener {
	private ProtocolPanel panel;

	ProtocolUdpListener(ProtocolPanel panel) {
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent event) {
		this.panel.applyTransport();
	}
}
