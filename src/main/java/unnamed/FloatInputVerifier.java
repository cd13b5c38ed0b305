/*
 * Swing input verifier that accepts a text field only when its text parses as a float and shows an
 * error otherwise; a hidden field always passes.
 */
package unnamed;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 *
 * A class to verify if the JTextField value is a valid float number
 * 
 */
public final class FloatInputVerifier extends InputVerifier
{
  @Override
  public final boolean verify(JComponent input)
  {
    // The cast throws ClassCastException if the verifier is attached to anything but a JTextField.
    JTextField textField=(JTextField)input;
    if(textField.isVisible())
    {
      try
      {
        // Float.parseFloat trims spaces and accepts forms such as "NaN", "Infinity" and "1f",
        // while empty text fails.
        Float.parseFloat(textField.getText());
      }
      catch(NumberFormatException nfe)
      {
        ErrorDialogs.showErrorText("The value must be a valid float value","Value validation");
        return false;
      }
    }
    return true;
  }
}
