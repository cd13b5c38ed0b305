/*
 * Lets the user pick the private key file, starting in ./security. The file filter is added as a
 * choice next to the default all-files filter. On approval, the chosen path is written into the
 * TLS panel's private key field with backslashes turned into forward slashes.
 * AddCertificateListener later reads the key path from that field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class PrivateKeyChooserListener implements ActionListener {

    private TlsSettingsPanel tlsPanel;

    PrivateKeyChooserListener(TlsSettingsPanel tlsPanel) {
        this.tlsPanel = tlsPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        TlsSettingsPanel panel = tlsPanel;
        final String[] cwd = {"./security"};

        Path path = Paths.get(cwd[0]);
        JFileChooser fileChooser = new JFileChooser(path.toString());
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Certificate file (*.pem;*.key)", "pem", "key");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setDialogTitle("Select a public key file (private.pem)");
        int result = fileChooser.showOpenDialog(panel);
        if (result == JFileChooser.APPROVE_OPTION) {
            // For example, security\private.pem becomes security/private.pem; a cancelled dialog
            // leaves the field as it was.
            panel.privateKeyField.setText(fileChooser.getSelectedFile().getPath().replace("\\", "/"));
        }
    }
}
