/*
 * Restores the saved T1 and T2 into Settings when the item is built, and opens SipTimersListener's
 * dialog when it is clicked.
 */
package unnamed;

import java.util.prefs.Preferences;

import javax.swing.JMenuItem;

public final class SipTimersItem extends JMenuItem {

    public SipTimersItem() {
        super();
        setText("SIP Timers (T1, T2)...");
        setToolTipText("RFC 3261 T1 and T2 of the messages with ;retrans, sent again over UDP");

        // restore the saved timers (plausible values only)

        Preferences preferences = Preferences.userRoot();
        Settings settings = Settings.getInstance();
        int t1 = preferences.getInt("sipTimerT1Ms", settings.sipTimerT1Ms);
        int t2 = preferences.getInt("sipTimerT2Ms", settings.sipTimerT2Ms);
        // Both saved values are applied together or not at all. Example: a saved T1 of 5 fails the
        // lower bound, so both timers keep their current Settings values.
        if (t1 >= 10 && t2 >= t1 && t2 <= 60000) {
            settings.sipTimerT1Ms = t1;
            settings.sipTimerT2Ms = t2;
        }

        addActionListener(new SipTimersListener(this));
    }
}
