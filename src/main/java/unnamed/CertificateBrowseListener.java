/*
 * Opens a file chooser for picking a trusted certificate and copies the chosen path into the TLS
 * settings panel's foreignCertField. The chooser starts in ./security, resolved against the
 * working directory, and offers a certificate-extension filter. Cancelling or closing the dialog
 * leaves the field unchanged.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class CertificateBrowseListener implements ActionListener {

    private TlsSettingsPanel window;

    CertificateBrowseListener(TlsSettingsPanel panel) {
        this.window = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        TlsSettingsPanel panel$ = this.window;
        Path path$ = Paths.get("./security");
        JFileChooser chooser$ = new JFileChooser(path$.toString());
        // The certificate filter is added alongside the chooser's accept-all filter, so every file
        // type stays selectable.
        chooser$.addChoosableFileFilter(new FileNameExtensionFilter
                ("Certificate file (*.crt;*.cer;*.cert;*.pem)", "crt", "cer", "cert", "pem"));
        chooser$.setDialogTitle("Select a trusted certificate...");

        if (chooser$.showOpenDialog(panel$) == JFileChooser.APPROVE_OPTION) {
            // Backslashes become forward slashes, so a path such as C:\certs\a.pem is stored as
            // C:/certs/a.pem.
            panel$.foreignCertField.setText(chooser$.getSelectedFile().getPath().replace("\\", "/"));
            return;
        }
    }
}
