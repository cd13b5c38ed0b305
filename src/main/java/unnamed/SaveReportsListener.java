/*
 * Mirrors the checkbox into Settings.autoSaveReports and into the "autoSaveReports" preference
 * that OptionsMenu reads when built, so the choice survives a restart.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

final class SaveReportsListener implements ActionListener {

    private OptionsMenu menu;

    SaveReportsListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Settings.getInstance().autoSaveReports = menu.saveReports.isSelected();
        Preferences.userRoot().putBoolean("autoSaveReports", menu.saveReports.isSelected());
    }
}
