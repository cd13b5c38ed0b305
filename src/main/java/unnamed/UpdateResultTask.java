/*
 * Runs on the Swing event thread with the update-check result. It does nothing once the main
 * window is no longer displayable. When the flag is true it opens an UpdatePromptFrame; otherwise
 * it opens a MessageFrame only when VersionChecker.updateMessage is set.
 */
package unnamed;

public final class UpdateResultTask implements Runnable {

    private boolean preferredWindow;

    private UpdateCheckTask task;

    UpdateResultTask(UpdateCheckTask task, boolean preferredWindow) {
        this.preferredWindow = preferredWindow;
        this.task = task;
    }

    @Override
    public final void run() {
        if (!task.window.isDisplayable()) {
            return;
        }
        if (this.preferredWindow) {
            new UpdatePromptFrame(task.window);
            return;
        }
        if (VersionChecker.updateMessage != null) {
            new MessageFrame(task.window);
        }
    }
}
