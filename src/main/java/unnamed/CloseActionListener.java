/*
 * Disposes the find-and-replace dialog when Close is pressed, which has the same effect as the
 * window's close box.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionListener implements ActionListener {

    private FindReplaceDialog dialog;

    CloseActionListener(FindReplaceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        this.dialog.dispose();
    }
}
