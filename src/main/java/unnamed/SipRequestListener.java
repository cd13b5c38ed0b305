/*
 * Handles a click on the Request kind button by emptying the type combo and refilling it with the
 * request methods from populateRequestTypes.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipRequestListener implements ActionListener {

    private SipSettingsPanel sipPanel;

    SipRequestListener(SipSettingsPanel sipPanel) {
        this.sipPanel = sipPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        SipSettingsPanel panel = sipPanel;
        panel.messageTypeCombo.removeAllItems();
        panel.populateRequestTypes();
    }

}
