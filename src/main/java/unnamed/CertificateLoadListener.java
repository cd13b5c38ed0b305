/*
 * When its button fires, passes the current text of the panel's foreignCertField to
 * CertificateImporter.importCertificate as it stands, even when empty.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CertificateLoadListener implements ActionListener {

    private TlsSettingsPanel window;

    CertificateLoadListener(TlsSettingsPanel panel) {
        this.window = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        CertificateImporter.importCertificate(this.window.foreignCertField.getText());
    }
}
