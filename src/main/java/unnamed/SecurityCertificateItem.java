/*
 * Tools item whose listener reads mainWindow only when clicked, so assigning the field after the
 * listener is attached still works.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class SecurityCertificateItem extends JMenuItem {

    final MainFrame mainWindow;

    public SecurityCertificateItem(MainFrame mainWindow) {
        super();
        setText("Security Certificate");

        addActionListener(new SecurityCertificateListener(this));

        this.mainWindow = mainWindow;
    }
}
