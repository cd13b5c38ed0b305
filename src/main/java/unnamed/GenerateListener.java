/*
 * Handles the Generate click on the event thread: trims and validates the algorithm and key
 * length, shows an error dialog for bad input, and otherwise shows the progress bar and starts a
 * KeyGenThread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class GenerateListener implements ActionListener
{
	final KeyPairDialog dialog;

	GenerateListener (KeyPairDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed (ActionEvent e)
	{
		String algorithm;
		int keyLength;

		algorithm = String.valueOf (dialog.algorithmBox.getSelectedItem ()).trim ();
		try
		{
			// Text that is not a number throws NumberFormatException, a RuntimeException, so it
			// reaches the same error dialog as failed validation.
			keyLength = Integer.parseInt (dialog.keyLengthField.getText ().trim ());
			KeyPairDialog.validateSettings (algorithm, keyLength);
		}
		catch (RuntimeException exception)
		{
			JOptionPane.showMessageDialog (dialog, exception.getMessage (), "Invalid key settings", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A click while a generation thread is alive does nothing.
		if (dialog.generatorThread == null || !dialog.generatorThread.isAlive ())
		{
			dialog.progressBar.setVisible (true);
			dialog.generatorThread = new KeyGenThread (this, algorithm, keyLength);
			dialog.generatorThread.start ();
		}
	}
}
