/*
 * Builds a titled panel with one port text field, filled from SipVariableRegistry.getSdpIp() when
 * that is non-null and from "5060" otherwise. The parsed value is written into the shared Settings
 * singleton once here and again, through LocalPortFocusListener, each time the field loses focus.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

/** Panel for selecting the local SIP port. */
public final class LocalPortPanel extends JPanel {

	JTextField localPortField; // Text field for local port

	// Create a new panel for local port configuration
	public LocalPortPanel() {
		// Set layout and border
		this.setLayout(new MigLayout(""));
		this.setBorder(BorderFactory.createTitledBorder("Local port"));
		// Create text field and set default value
		this.localPortField = new JTextField(8);
		this.localPortField.setInputVerifier(new PortVerifier());
		this.localPortField.setToolTipText("Set local SIP port");
		if (SipVariableRegistry.getSdpIp() != null)
			this.localPortField.setText(SipVariableRegistry.getSdpIp());
		else
			this.localPortField.setText("5060"); // Default SIP port
		// Add focus listener
		this.localPortField.addFocusListener(new LocalPortFocusListener(this));
		// Save the port value
		int newPort = Integer.parseInt(this.localPortField.getText());
		// Written at construction so Settings holds a port even if the field is never focused;
		// text that is not an integer makes parseInt throw out of the constructor.
		Settings.getInstance().localPort = newPort;
		// Add field to panel
		this.add(this.localPortField);
	}
}
