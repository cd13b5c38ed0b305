/*
 * Swing input verifier for port text fields. Disabled fields always pass. Enabled ones must parse
 * as an integer from 0 to 65535; otherwise an error dialog appears and returning false keeps focus
 * in the field.
 */
package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public final class PortVerifier extends InputVerifier {

    @Override
    public final boolean verify(JComponent component) {
        // The component must be a JTextField, or the cast throws ClassCastException.
        JTextField textField = (JTextField) component;
        int port;

        if(textField.isEnabled()) {
            try {
                port = Integer.parseInt(textField.getText());
            } catch(NumberFormatException exception) {
                ErrorDialogs.showErrorText("Port must be a numeric value", "Port validation");

                return false;
            }
            if(port<0 || port>65535) {
                ErrorDialogs.showErrorText("Port must be within range [1..65535]", "Port range validation");

                return false;
            }
        }

        return true;
    }
}
