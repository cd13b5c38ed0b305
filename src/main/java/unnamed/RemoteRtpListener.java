/*
 * Each click builds a new RemoteRtpDialog for the main window and places it over that window
 * before showing it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoteRtpListener implements ActionListener {

    private OptionsMenu menu;

    RemoteRtpListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        RemoteRtpDialog dialog = new RemoteRtpDialog(menu.mainWindow);
        dialog.setLocationRelativeTo(menu.mainWindow);
        dialog.setVisible(true);
    }
}
