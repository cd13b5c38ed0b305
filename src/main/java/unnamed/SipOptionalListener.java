/*
 * Listens to the Optional checkbox of the SIP panel; the handler only takes a local reference to
 * the panel and changes no component or setting.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipOptionalListener implements ActionListener {

    private SipSettingsPanel sipPanel;

    SipOptionalListener(SipSettingsPanel sipPanel) {
        this.sipPanel = sipPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        SipSettingsPanel panel = sipPanel;
    }

}
