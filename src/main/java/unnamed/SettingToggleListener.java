/*
 * Copies the verifyServerNameCheckBox state into the shared Settings singleton on every toggle, so
 * the setting follows the checkbox only through this listener.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingToggleListener implements ActionListener {

    private TlsSettingsPanel window;

    SettingToggleListener(TlsSettingsPanel panel) {
        this.window = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        Settings.getInstance().verifyServerName = this.window.verifyServerNameCheckBox.isSelected();
    }
}
