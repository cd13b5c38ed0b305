/*
 * Each radio item's listener holds one fixed DSCP value and whether it is for SIP or RTP. A click
 * writes that value to the matching Settings field, then calls DscpMarker.saveDscpSettings, which
 * runs after the field is updated.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DscpValueListener implements ActionListener {

    private boolean isSip;
    private int dscpValue;
    private DscpMarkingMenu menu;

    DscpValueListener(DscpMarkingMenu menu, boolean isSip, int dscpValue) {
        this.isSip = isSip;
        this.dscpValue = dscpValue;
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (isSip) {
            Settings.getInstance().sipDscp = dscpValue;
        } else {
            Settings.getInstance().rtpDscp = dscpValue;
        }
        
        // save the new marking

        DscpMarker.saveDscpSettings();
    }
}
