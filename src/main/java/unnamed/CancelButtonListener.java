/*
 * Closes the dialog after first interrupting any generation thread it started, so a blocked
 * keytool wait ends with InterruptedException.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {

	private SelfSignedCertDialog dialog;

	CancelButtonListener(SelfSignedCertDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent paramActionEvent) {
		if(this.dialog.certThread != null) {
			this.dialog.certThread.interrupt();
		}
		// Disposes at once, without waiting for the interrupted thread to finish.
		this.dialog.dispose();
	}
}
