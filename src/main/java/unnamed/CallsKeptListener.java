/*
 * Opens a two-spinner dialog for how many failed and passed calls keep their full call flow in the
 * run report, starting from CallFlowRegistry's current counts.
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

final class CallsKeptListener implements ActionListener {

    private OptionsMenu menu;

    CallsKeptListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Both spinners allow 0 to 1000 in steps of 1; SpinnerNumberModel throws if a current
        // registry count lies outside that range.
        JSpinner failed = new JSpinner(new SpinnerNumberModel(CallFlowRegistry.getMaxDetailedFailed(), 0, 1000, 1));
        JSpinner passed = new JSpinner(new SpinnerNumberModel(CallFlowRegistry.getMaxDetailedPassed(), 0, 1000, 1));
        JPanel panel = new JPanel(new GridLayout(2, 2, 8, 6));
        panel.add(new JLabel("Failed calls with a call flow:"));
        panel.add(failed);
        panel.add(new JLabel("Passed calls with a call flow:"));
        panel.add(passed);

        // OK writes both counts to the registry and the preferences; Cancel changes nothing
        
        if (JOptionPane.showConfirmDialog(menu.mainWindow, panel, "Calls Kept in Report",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Example: OK with 50 and 0 keeps flows for up to 50 failed calls and no passed ones,
            // and OptionsMenu reloads these two values from the preferences at the next start.
            int keptFailed = ((Number) failed.getValue()).intValue();
            int keptPassed = ((Number) passed.getValue()).intValue();

            CallFlowRegistry.setLimits(keptFailed, keptPassed);
            Preferences.userRoot().putInt("reportKeepFailed", keptFailed);
            Preferences.userRoot().putInt("reportKeepPassed", keptPassed);
        }
    }
}
