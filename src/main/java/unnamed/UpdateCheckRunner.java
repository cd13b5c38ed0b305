/*
 * Shows the main window, then starts the update check on a separate daemon thread so the check
 * neither blocks this thread nor keeps the JVM alive.
 */
package unnamed;

public final class UpdateCheckRunner implements Runnable {

    @Override
    public final void run() {
        MainFrame mainFrame = new MainFrame();
        mainFrame.setVisible(true);

        Thread updateCheckThread = new Thread(new UpdateCheckTask(this, mainFrame), "UpdateCheck");
        updateCheckThread.setDaemon(true);
        updateCheckThread.start();
    }
}
