/*
 * Runs VersionChecker.checkForUpdate on the background thread, then passes the boolean result to
 * an UpdateResultTask through invokeLater, so that the window work happens on the Swing event
 * thread.
 */
package unnamed;

import javax.swing.SwingUtilities;

public final class UpdateCheckTask implements Runnable {

    final MainFrame window;

    private UpdateCheckRunner runner;

    UpdateCheckTask(UpdateCheckRunner runner, MainFrame window) {
        this.window = window;
        this.runner = runner;
    }

    @Override
    public final void run() {
        boolean update = VersionChecker.checkForUpdate();
        if (update) {
            SwingUtilities.invokeLater(new UpdateResultTask(this, true));
        } else {
            SwingUtilities.invokeLater(new UpdateResultTask(this, false));
        }
    }
}
