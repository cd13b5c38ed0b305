/*
 * Tools item whose listener reads mainWindow only when clicked, so assigning it after the listener
 * is attached still works.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class SecurityKeysItem extends JMenuItem {

    final MainFrame mainWindow;

    public SecurityKeysItem(MainFrame mainWindow) {
        super();
        setText("Security Keys");

        addActionListener(new SecurityKeysListener(this));

        this.mainWindow = mainWindow;
    }
}
