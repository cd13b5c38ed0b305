/*
 * Each click opens a new SelfSignedCertDialog for the main window, placed over that window before
 * it becomes visible.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecurityCertificateListener implements ActionListener {

    private SecurityCertificateItem item;

    SecurityCertificateListener(SecurityCertificateItem item) {
        this.item = item;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SelfSignedCertDialog dialog = new SelfSignedCertDialog((MainFrame) item.mainWindow);
        dialog.setLocationRelativeTo(item.mainWindow);
        dialog.setVisible(true);
    }
}
