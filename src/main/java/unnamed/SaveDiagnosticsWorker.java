/*
 * Writes the diagnostics zip on a background thread and reports the outcome to the user on the
 * event thread.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/** Builds the bundle off the EDT, then reports the path back. */
final class SaveDiagnosticsWorker extends SwingWorker<File, Void> {

    private File out;
    private DiagnosticsOptions options;
    private JFrame parent;

    SaveDiagnosticsWorker(File out, DiagnosticsOptions options, JFrame parent) {
        this.out = out;
        this.options = options;
        this.parent = parent;
    }

    @Override
    protected final File doInBackground() throws IOException {
        return DiagnosticsBundle.writeBundle(out, options);
    }

    @Override
    protected final void done() {
        try {
            // get rethrows a failure of doInBackground wrapped in an ExecutionException, which is
            // unwrapped below to show the real cause.
            File written = get();
            // Size is shown in whole kilobytes with a floor of 1, so 500 bytes shows 1 KB and 2600
            // bytes shows 2 KB.
            JOptionPane.showMessageDialog(parent,
                "<html>Saved " + written.getAbsolutePath() + " (" + Math.max(1, written.length() / 1024)
                    + " KB).<br><br>Send it to support@vendor.example with a few words on what "
                    + "you did and what went wrong.</html>", "Save Diagnostics",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            // Falls back to the exception itself when it has no cause, such as an interruption.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            SipLogger.logErrorWithCause("The diagnostics bundle could not be saved to " + out, cause);
            JOptionPane.showMessageDialog(parent, "The diagnostics bundle could not be saved: "
                + cause.getMessage(), "Save Diagnostics", JOptionPane.ERROR_MESSAGE);
        }
    }
}
