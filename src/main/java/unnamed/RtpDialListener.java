/*
 * Re-evaluates the RTP panel's field states when the Dial Digits radio button is chosen.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RtpDialListener implements ActionListener {

    private RtpSettingsPanel rtpPanel;

    RtpDialListener(RtpSettingsPanel rtpPanel) {
        this.rtpPanel = rtpPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        rtpPanel.updateFieldStates();
    }

}
