/*
 * Each click opens a new KeyPairDialog for the main window, placed over that window before it is
 * shown.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecurityKeysListener implements ActionListener {

    private SecurityKeysItem item;

    SecurityKeysListener(SecurityKeysItem item) {
        this.item = item;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        KeyPairDialog dialog = new KeyPairDialog((MainFrame) item.mainWindow);
        dialog.setLocationRelativeTo(item.mainWindow);
        dialog.setVisible(true);
    }
}
