/*
 * Sets the Settings SIP logging flag from the checkbox, then opens or closes the SIP transport's
 * log file to match; the flag is always written before the file call.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipLoggingListener implements ActionListener {

    private OptionsMenu menu;

    SipLoggingListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (menu.sipLogging.isSelected()) {
            Settings.getInstance().sipLogging = true;
            SipTransport.openLogFile();
        } else {
            Settings.getInstance().sipLogging = false;
            SipTransport.closeLogFile();
        }
    }
}
