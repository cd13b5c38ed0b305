/*
 * Imports the own private key and certificate into the keystore ./security/SIPInspKeystore.jks
 * when the Add button is clicked. The paths are read from the TLS panel fields at click time, as
 * typed and untrimmed. The boolean from CertificateImporter decides whether a success or an error
 * dialog is shown.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddCertificateListener implements ActionListener {

    private TlsSettingsPanel tlsPanel;

    AddCertificateListener(TlsSettingsPanel tlsPanel) {
        this.tlsPanel = tlsPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        TlsSettingsPanel panel = tlsPanel;
        boolean checker = CertificateImporter.importPrivateKey(panel.privateKeyField.getText(), panel.certificateField.getText(),
                "./security/SIPInspKeystore.jks");

        // Show success/error dialog.
        if (checker) {
            ErrorDialogs.showInfo("Certificate successfully added!", "Import Certificate");
        } else {
            ErrorDialogs.showErrorText("Certificate could not be added. Check that the certificate and private key are valid and match.",
                    "Import Certificate");
        }
    }
}
