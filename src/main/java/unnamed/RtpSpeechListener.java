/*
 * Re-evaluates the RTP panel's field states when the Speech radio button is chosen.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RtpSpeechListener implements ActionListener {

    private RtpSettingsPanel rtpPanel;

    RtpSpeechListener(RtpSettingsPanel rtpPanel) {
        this.rtpPanel = rtpPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        rtpPanel.updateFieldStates();
    }

}
