/*
 * Queued by Downloader onto the event dispatch thread to show its parent frame again.
 */
package unnamed;

final class ShowOwnerRunnable implements Runnable {

    private Downloader downloader;

    ShowOwnerRunnable(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        this.downloader.parentFrame.setVisible(true);
    }
}
