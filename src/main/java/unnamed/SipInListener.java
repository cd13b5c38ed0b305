/*
 * Handles a click on the In direction button: it clears the Optional checkbox and switches the
 * retransmission tooltip to the incoming-message text.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipInListener implements ActionListener {

    private SipSettingsPanel sipPanel;

    SipInListener(SipSettingsPanel sipPanel) {
        this.sipPanel = sipPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        SipSettingsPanel panel = sipPanel;
        panel.optionalCheckBox.setSelected(false);
        panel.updateRetransTooltips();
    }

}
