/*
 * Re-evaluates the RTP panel's field states when the Play pcap radio button is chosen, which
 * enables the pcap inputs.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RtpPlayPcapListener implements ActionListener {

    private RtpSettingsPanel rtpPanel;

    RtpPlayPcapListener(RtpSettingsPanel rtpPanel) {
        this.rtpPanel = rtpPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        rtpPanel.updateFieldStates();
    }

}
