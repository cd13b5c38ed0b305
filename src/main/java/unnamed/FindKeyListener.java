/*
 * Attached to the Find field; every typed key calls enableButtons, so Replace becomes usable
 * again.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FindKeyListener extends KeyAdapter {

    private FindReplaceDialog dialog;

    FindKeyListener(FindReplaceDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
        this.dialog.enableButtons();
    }
}
