/*
 * Copies the mutual TLS checkbox state into the shared Settings instance on every click. This
 * keeps the stored flag equal to what the box shows, and buildLayout reads the flag when it
 * recreates the box.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MutualTlsListener implements ActionListener {

    private TlsSettingsPanel tlsPanel;

    MutualTlsListener(TlsSettingsPanel tlsPanel) {
        this.tlsPanel = tlsPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        TlsSettingsPanel panel = tlsPanel;
        if (panel.mutualTlsCheckBox.isSelected()) {
            Settings.getInstance().mutualTlsRequired = true;
        } else {
            Settings.getInstance().mutualTlsRequired = false;
        }
    }

}
