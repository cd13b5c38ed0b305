/*
 * Edits the SIP retransmission timers T1 and T2 in a dialog, starting from the current Settings
 * values. OK with valid values updates Settings and the preferences that SipTimersItem reads when
 * it is built.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class SipTimersListener implements ActionListener {

    private SipTimersItem item;

    SipTimersListener(SipTimersItem item) {
        this.item = item;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Settings settings = Settings.getInstance();
        // Both spinners accept 10 to 60000 ms, with T1 stepping by 50 and T2 by 500;
        // SpinnerNumberModel throws if a current setting lies outside that range.
        JSpinner t1Spin = new JSpinner(new SpinnerNumberModel(settings.sipTimerT1Ms, 10, 60000, 50));
        JSpinner t2Spin = new JSpinner(new SpinnerNumberModel(settings.sipTimerT2Ms, 10, 60000, 500));

        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 6));
        panel.add(new JLabel("T1 (ms), first wait; 64*T1 in all:"));
        panel.add(t1Spin);
        panel.add(new JLabel("T2 (ms), longest wait:"));
        panel.add(t2Spin);

        // OK saves the values, Cancel leaves them unchanged

        if (JOptionPane.showConfirmDialog(item, panel,
            "SIP Timers (RFC 3261, UDP, messages with ;retrans)",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            
            int t1 = ((Number) t1Spin.getValue()).intValue();
            int t2 = ((Number) t2Spin.getValue()).intValue();

            // Only T2 shorter than T1 is rejected, so equal values pass. Example: T1 800 and T2
            // 500 show the warning and return, leaving Settings and preferences unchanged, and the
            // dialog is not reopened.
            if (t2 < t1) {
                JOptionPane.showMessageDialog(item, "T2 must not be shorter than T1.", "SIP Timers",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }

            settings.sipTimerT1Ms = t1;
            settings.sipTimerT2Ms = t2;
            Preferences.userRoot().putInt("sipTimerT1Ms", t1);
            Preferences.userRoot().putInt("sipTimerT2Ms", t2);
        }
    }
}
