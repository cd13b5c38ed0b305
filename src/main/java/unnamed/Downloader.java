/*
 * Background thread that downloads VersionChecker.downloadUrl into the file picked in the save
 * dialog, reading through a Swing progress monitor. The bytes go to a .part file, which is moved
 * onto the chosen name once complete. Success ends the application. A cancel or any exception is
 * logged, and the parent frame is shown again from the event dispatch thread.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

public final class Downloader extends Thread {

    /**
     * Package-visible so ShowOwnerRunnable can make this window visible again after a failed or
     * cancelled download.
     */
    MainFrame parentFrame;
    private JFileChooser fileChooser;

    public Downloader(MainFrame parentFrame, JFileChooser fileChooser) {
        this.parentFrame = parentFrame;
        this.fileChooser = fileChooser;
    }

    @Override
    public final void run() {
        try {
            URLConnection httpURLConnection = new URI(VersionChecker.downloadUrl).toURL().openConnection();

            try (InputStream inputStream = httpURLConnection.getInputStream()) {
                InputStream progressMonitorInputStream = new ProgressMonitorInputStream(this.parentFrame,
                        "Saving new SIP Inspector zipped file", inputStream);
                ProgressMonitor progressMonitor = ((ProgressMonitorInputStream) progressMonitorInputStream).getProgressMonitor();

                // getContentLength is -1 when the server sends no length, and then the monitor
                // keeps the maximum it was created with.
                if (httpURLConnection.getContentLength() > 0) {
                    progressMonitor.setMaximum(httpURLConnection.getContentLength());
                }

                File targetFile = this.fileChooser.getSelectedFile();

                InputStream inputStreamLocal = progressMonitorInputStream;
                // download to a temporary file first, so a failed download never leaves a corrupt file with the chosen name
                File partialFile = new File(targetFile.getPath() + ".part");
                try {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(partialFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStreamLocal.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    try {
                        // ATOMIC_MOVE makes the chosen name appear only with the complete file.
                        // File systems that cannot do this throw AtomicMoveNotSupportedException,
                        // and the fallback does a plain replacing move.
                        Files.move(partialFile.toPath(), targetFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException e) {
                        Files.move(partialFile.toPath(), targetFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Throwable t) {
                    // Any failure, including a cancel, removes the partial file before the
                    // exception reaches the outer handlers.
                    partialFile.delete();
                    throw t;
                }
            }

            System.exit(0);
        } catch (InterruptedIOException e) {
            // ProgressMonitorInputStream.read throws InterruptedIOException when Cancel is pressed
            // in the progress dialog, so this branch is a user cancel.
            SipLogger.logInfo("The download of the new version was cancelled");
            this.showOwnerLater();
        } catch (Exception ex) {
            SipLogger.logException(ex);
            this.showOwnerLater();
        }
    }

    private void showOwnerLater() {
        // setVisible is queued on the event dispatch thread because run executes on this download
        // thread.
        SwingUtilities.invokeLater(new ShowOwnerRunnable(this));
    }
}
