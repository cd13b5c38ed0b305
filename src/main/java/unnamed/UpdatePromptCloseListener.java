/*
 * Window listener attached to the update prompt frame. It keeps a reference to that frame for its
 * close event.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class UpdatePromptCloseListener extends WindowAdapter {
    private UpdatePromptFrame frame;

    UpdatePromptCloseListener(UpdatePromptFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void windowClosed(WindowEvent event) {
        UpdatePromptFrame f = this.frame;
    }
}
