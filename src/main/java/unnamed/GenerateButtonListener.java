/*
 * Starts a new CertGenerationThread on each generate-button press and stores it on the dialog so
 * the cancel listener can interrupt it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GenerateButtonListener implements ActionListener {
	final SelfSignedCertDialog dialog;

	GenerateButtonListener(SelfSignedCertDialog dialog) {
		super();
		this.dialog = dialog;

	}

	@Override
	public final void actionPerformed(ActionEvent paramActionEvent) {
		// Each press replaces the stored reference, so only the most recent thread can be
		// interrupted.
		dialog.certThread = new CertGenerationThread(this);
		this.dialog.certThread.start();
	}

}
