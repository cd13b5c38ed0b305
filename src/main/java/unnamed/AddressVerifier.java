/*
 * Swing input verifier that accepts a text field only when DnsSrvResolver.resolveHost returns
 * non-null for its text; with a label attached, it blanks the label, then shows the looked-up
 * host:port there and copies the port into the port field.
 */
package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class AddressVerifier extends InputVerifier
{
	public AddressVerifier() {
	}
 	public AddressVerifier(JLabel messageLabel,
						   JTextField portField) {

		this.messageLabel = messageLabel;
		this.portField = portField;
	}

	private JLabel messageLabel = null;
	private JTextField portField = null;

	@Override
	public final boolean verify(final JComponent component) {

		JTextField textField = (JTextField) component;

		if (messageLabel != null) {
			messageLabel.setText(" ");
		}

		// The static srvHost and srvPort are read only after this lookup.
		final boolean result = (DnsSrvResolver.resolveHost(textField.getText()) != null);

		if (result) {

			//show the resolved host and port
			if (messageLabel != null && DnsSrvResolver.srvHost != null && DnsSrvResolver.srvPort != null) {
				messageLabel.setText(DnsSrvResolver.srvHost+":"+DnsSrvResolver.srvPort);
				portField.setText(DnsSrvResolver.srvPort);
			}
		}

		return result;
	}

}
