/*
 * Handles OK: interrupts the last generator thread started, if there is one, and then disposes the
 * key dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class KeyDialogCloseListener implements ActionListener
{
	private KeyPairDialog dialog;

	KeyDialogCloseListener (KeyPairDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed (ActionEvent e)
	{
		if (dialog.generatorThread != null)
		{
			dialog.generatorThread.interrupt ();
		}
		dialog.dispose ();
	}
}
