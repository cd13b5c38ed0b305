/*
 * Opens a file chooser when the browse button next to the pcap path is clicked. If the user
 * approves a file, its absolute path goes into the RTP panel's path field; commit later checks
 * that this path is an existing file.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

final class PcapFileChooserListener implements ActionListener {

    private RtpSettingsPanel rtpPanel;

    PcapFileChooserListener(RtpSettingsPanel rtpPanel) {
        this.rtpPanel = rtpPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        RtpSettingsPanel panel = rtpPanel;
        // The start folder is relative to the process working directory.
        final String[] cwd = {"./pcap"};

        Path path = Paths.get(cwd[0]);
        JFileChooser fileChooser = new JFileChooser(path.toString());
        fileChooser.setDialogTitle("Select a pcap or video file");
        int result = fileChooser.showOpenDialog(panel);
        // Cancelling or closing the dialog leaves the path field unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            panel.pcapPathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }
}
