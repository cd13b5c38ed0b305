/*
 * Attached to the Replace field; every typed key calls enableButtons, so Replace works again after
 * a previous replace disabled it.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FindFieldKeyListener extends KeyAdapter {

    private FindReplaceDialog dialog;

    FindFieldKeyListener(FindReplaceDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
        this.dialog.enableButtons();
    }
}
