/*
 * Swing input verifier that lets focus leave a hidden field freely and otherwise accepts only text
 * Integer.parseInt can read, logging the parse failure when it rejects.
 */
package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public final class NumberInputVerifier extends InputVerifier
{
	@Override
	public final boolean verify(final JComponent component) {

		JTextField textField = (JTextField) component;

		if ( ! textField.isVisible()) {
			return true;
		}

		try {

			Integer.parseInt(textField.getText());

		} catch (NumberFormatException e) {

			SipLogger.logException(e);
			return false;
		}

		return true;
	}
}
