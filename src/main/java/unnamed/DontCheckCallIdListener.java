/*
 * Flips Settings.checkCallId on every click rather than reading the checkbox, then applies the
 * matching state to the tag prefix and suffix fields of the setup screen's account panel. The
 * scenario panel's loadedSource and loadedTarget fields carry the saved text from one click to the
 * next.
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
            preferencesPanel.loadedSource = preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.getText();
            preferencesPanel.loadedTarget = preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.getText();
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setText("1");
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setEditable(false);
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setBackground(ButtonStyler.DisabledColor());
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setText("1");
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setEditable(false);
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setBackground(ButtonStyler.DisabledColor());
        } else {
            // A null saved value means nothing was captured, so that field keeps its current text.
            if (preferencesPanel.loadedSource != null) {
                preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setText(preferencesPanel.loadedSource);
            }
            if (preferencesPanel.loadedTarget != null) {
                preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setText(preferencesPanel.loadedTarget);
            }
            // Cleared after restoring, so a later restore cannot reapply stale text.
            preferencesPanel.loadedSource = null;
            preferencesPanel.loadedTarget = null;
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setEditable(true);
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagPrefix.setBackground(ButtonStyler.fieldBackground());
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setEditable(true);
            preferencesPanel.mainFrame.startingPanel.accountPanel.tagSuffix.setBackground(ButtonStyler.fieldBackground());
        }
    }
}
