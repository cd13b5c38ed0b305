/*
 * Re-evaluates the RTP panel's field states when the RTP Echo radio button is chosen.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RtpEchoListener implements ActionListener {

    private RtpSettingsPanel rtpPanel;

    RtpEchoListener(RtpSettingsPanel rtpPanel) {
        this.rtpPanel = rtpPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        rtpPanel.updateFieldStates();
    }

}
