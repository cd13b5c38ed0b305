/*
 * Runs the dialog's applyReplace when the Replace button fires; all validation and text changes
 * happen there.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReplaceActionListener implements ActionListener {

    private FindReplaceDialog dialog;

    ReplaceActionListener(FindReplaceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        this.dialog.applyReplace();
    }
}
