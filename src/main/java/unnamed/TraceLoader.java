/*
 * Reads the capture with CaptureParser on a worker thread. done() runs on the Event Dispatch
 * Thread and always hides the owner's progress bar. It then either stores the result in
 * owner.capture and calls loadCapture, or logs the failure, sets the status text and shows an
 * error message.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Reading the capture file is heavy, the Event Dispatch Thread must not wait for it.
 */
final class TraceLoader extends SwingWorker<CaptureResult, Void> {

	TraceLoader(TraceToScenarioDialog owner, File file) {
		this.file = file;
		this.owner = owner;
	}

	@Override
	protected final CaptureResult doInBackground() throws IOException {
		return CaptureParser.read(file);
	}

	@Override
	protected final void done() {

		owner.progressBar.setVisible(false);
		try {
			owner.capture = get();
		} catch (Exception exc) {
			// get() wraps a failure of doInBackground in an ExecutionException, so its cause
			// carries the real message; an exception without a cause is shown as it is.
			Throwable cause = exc.getCause() != null ? exc.getCause() : exc;
			owner.statusLabel.setText("Could not read the file");
			SipLogger.logException(exc);
			JOptionPane.showMessageDialog(owner, cause.getMessage() == null ? cause.toString() : cause.getMessage(),
				"Trace to Scenario", JOptionPane.ERROR_MESSAGE);
			return;
		}
		owner.loadCapture(file);
	}

	private File file;
	private TraceToScenarioDialog owner;
}
