/*
 * Flips Settings.checkCallId on every click rather than reading the checkbox, then applies the
 * matching state to the calls-per-second and max-concurrent fields of the scenario panel held by the Settings
 * SIP stack. The panel's loadedSource and loadedTarget fields carry the saved text from one click
 * to the next.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Toggles the Call-ID check; while it is off, both fields are fixed to "1" and read-only,
// and their earlier text is restored when it is switched on again.

final class DontCheckCallIdListener implements ActionListener {

    private OptionsMenu menu;

    DontCheckCallIdListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ScenarioPanel preferencesPanel = Settings.getInstance().sipStack.programPanel;
        // The flip comes first, so the branch below handles the new state: true after toggling
        // means checking was just switched back on.
        Settings.getInstance().checkCallId = !Settings.getInstance().checkCallId;

        if (!Settings.getInstance().checkCallId) {
            // Text is captured before the fields are overwritten with "1"; reversing these steps
            // would save "1" and lose the values that were there.
            preferencesPanel.loadedSource = preferencesPanel.callPanel.callsPerSecField.getText();
            preferencesPanel.loadedTarget = preferencesPanel.callPanel.maxConcurrentField.getText();
            preferencesPanel.callPanel.callsPerSecField.setText("1");
            preferencesPanel.callPanel.callsPerSecField.setEditable(false);
            preferencesPanel.callPanel.callsPerSecField.setBackground(ButtonStyler.DisabledColor());
            preferencesPanel.callPanel.maxConcurrentField.setText("1");
            preferencesPanel.callPanel.maxConcurrentField.setEditable(false);
            preferencesPanel.callPanel.maxConcurrentField.setBackground(ButtonStyler.DisabledColor());
        } else {
            // A null saved value means nothing was captured, so that field keeps its current text.
            if (preferencesPanel.loadedSource != null) {
                preferencesPanel.callPanel.callsPerSecField.setText(preferencesPanel.loadedSource);
            }
            if (preferencesPanel.loadedTarget != null) {
                preferencesPanel.callPanel.maxConcurrentField.setText(preferencesPanel.loadedTarget);
            }
            // Cleared after restoring, so a later restore cannot reapply stale text.
            preferencesPanel.loadedSource = null;
            preferencesPanel.loadedTarget = null;
            preferencesPanel.callPanel.callsPerSecField.setEditable(true);
            preferencesPanel.callPanel.callsPerSecField.setBackground(ButtonStyler.fieldBackground());
            preferencesPanel.callPanel.maxConcurrentField.setEditable(true);
            preferencesPanel.callPanel.maxConcurrentField.setBackground(ButtonStyler.fieldBackground());
        }
    }
}
