/*
 * Worker thread that runs the dialog's certificate generation and import away from the Swing event
 * thread.
 */
package unnamed;

final class CertGenerationThread extends Thread {

	private GenerateButtonListener listener;
	CertGenerationThread(GenerateButtonListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final void run() {
		this.listener.dialog.importCertificateToKeystore();
	}

}
