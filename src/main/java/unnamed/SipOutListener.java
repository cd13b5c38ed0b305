/*
 * Handles a click on the Out direction button: it clears the Optional checkbox and switches the
 * retransmission tooltip back to the outgoing-message text.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipOutListener implements ActionListener {

    private SipSettingsPanel sipPanel;

    SipOutListener(SipSettingsPanel sipPanel) {
        this.sipPanel = sipPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        SipSettingsPanel panel = sipPanel;
        panel.optionalCheckBox.setSelected(false);
        panel.updateRetransTooltips();
    }

}
