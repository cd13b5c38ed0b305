/*
 * Radio-button panel that chooses the transport. The constructor selects the button that matches
 * the transport stored in Settings. Every button's listener calls applyTransport, which reads the
 * selected button and passes its name to SipVariableRegistry. It also stores the TransportType in
 * Settings and in the local field, shows or hides the TLS tab, updates the remote path field and
 * repacks the controller.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import net.miginfocom.swing.MigLayout;

public final class ProtocolPanel extends JPanel {
	private MainPanel owner;
	private ButtonGroup group;
	private TransportType transport;
	private JRadioButton tcpButton;
	private JRadioButton tlsButton;
	private JRadioButton udpButton;
	private JRadioButton wsButton;
	private JRadioButton wssButton;

	public ProtocolPanel(MainPanel owner) {
		this.setLayout(new MigLayout("", "[]push[]push[]push[]push[]", "[]"));
		this.setBorder(BorderFactory.createTitledBorder("Protocol"));
		this.owner = owner;
		// The shared ButtonGroup keeps at most one transport selected, so the if-chain in
		// applyTransport meets at most one true button.
		this.group = new ButtonGroup();
		this.udpButton = new JRadioButton("UDP");
		this.udpButton.setToolTipText("UDP connection");
		this.udpButton.addActionListener(new ProtocolUdpListener(this));
		this.group.add(this.udpButton);
		this.add(this.udpButton);
		this.tcpButton = new JRadioButton("TCP");
		this.tcpButton.setToolTipText("TCP connection");
		this.tcpButton.addActionListener(new ProtocolTcpListener(this));
		this.group.add(this.tcpButton);
		this.add(this.tcpButton);
		this.wsButton = new JRadioButton("WS");
		this.wsButton.setToolTipText("WebSocket connection");
		this.wsButton.addActionListener(new ProtocolWsListener(this));
		this.group.add(this.wsButton);
		this.add(this.wsButton);
		this.wssButton = new JRadioButton("WSS");
		this.wssButton.setToolTipText("Secure WebSocket connection");
		this.wssButton.addActionListener(new ProtocolWssListener(this));
		this.group.add(this.wssButton);
		this.add(this.wssButton);
		this.tlsButton = new JRadioButton("TLS");
		this.tlsButton.setToolTipText("TLS connection");
		this.tlsButton.addActionListener(new ProtocolTlsListener(this));
		this.group.add(this.tlsButton);
		this.add(this.tlsButton);
		// The stored transport decides the initial selection. setSelected fires no action event,
		// so applyTransport does not run during construction.
		this.transport = Settings.getInstance().transport;
		switch(transport) {
		case TCP:
			this.tcpButton.setSelected(true);
			break;
		case UDP:
			this.udpButton.setSelected(true);
			break;
		case WS:
			this.wsButton.setSelected(true);
			break;
		case WSS:
			this.wssButton.setSelected(true);
			break;
		// TLS, and any value not listed above, falls through to this branch.
		default:
			this.tlsButton.setSelected(true);
		}
	}

	/**
	 * Reads the selected button instead of the event source, so all five listeners can share this
	 * method. The final else treats TLS, or no selection at all, as TLS.
	 */
	final void applyTransport() {
		if (this.udpButton.isSelected()) {
			SipVariableRegistry.setTransport("UDP");
			this.transport = Settings.getInstance().transport = TransportType.UDP;
			this.owner.programPanel.setTlsTabVisible(false);
		} else if (this.tcpButton.isSelected()) {
			SipVariableRegistry.setTransport("TCP");
			this.transport = Settings.getInstance().transport = TransportType.TCP;
			this.owner.programPanel.setTlsTabVisible(false);
		} else if (this.wsButton.isSelected()) {
			SipVariableRegistry.setTransport("WS");
			this.transport = Settings.getInstance().transport = TransportType.WS;
			this.owner.programPanel.setTlsTabVisible(false);
		} else if (this.wssButton.isSelected()) {
			SipVariableRegistry.setTransport("WSS");
			this.transport = Settings.getInstance().transport = TransportType.WSS;
			// Only the secure transports, WSS and TLS, show the TLS tab.
			this.owner.programPanel.setTlsTabVisible(true);
		} else {
			SipVariableRegistry.setTransport("TLS");
			this.transport = Settings.getInstance().transport = TransportType.TLS;
			this.owner.programPanel.setTlsTabVisible(true);
		}
		// Must run after Settings.transport is updated, because updatePathEnabled reads that value
		// to decide whether the path field is enabled.
		this.owner.startingPanel.remoteServerPanel.updatePathEnabled();
		// Repacks because showing or hiding the TLS tab can change the preferred size.
		this.owner.controller.pack();
	}
}
