/*
 * Lets the user pick the own certificate file, starting in ./security, with a filter for common
 * certificate extensions offered next to the all-files filter. On approval, the path is written
 * into the TLS panel's certificate field with backslashes turned into forward slashes, so it is
 * stored in one form on every platform. AddCertificateListener later reads the certificate path
 * from that field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class CertificateChooserListener implements ActionListener {

    private TlsSettingsPanel tlsPanel;

    CertificateChooserListener(TlsSettingsPanel tlsPanel) {
        this.tlsPanel = tlsPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        TlsSettingsPanel panel = tlsPanel;
        final String[] cwd = {"./security"};

        Path path = Paths.get(cwd[0]);
        JFileChooser fileChooser = new JFileChooser(path.toString());
        // Look for certificate files.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Certificate file (*.crt;*.cer;*.cert;*.pem)", "crt", "cer", "cert",
                "pem");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setDialogTitle("Select an own certificate file");

        // Start file chooser.
        int result = fileChooser.showOpenDialog(panel);
        // Only an approved choice changes the field, so cancel keeps the default or the earlier
        // path.
        if (result == JFileChooser.APPROVE_OPTION) {
            panel.certificateField.setText(fileChooser.getSelectedFile().getPath().replace("\\", "/"));
        }
    }

}
