/*
 * When the message frame is disposed, by its close box or its OK button, this listener shows its
 * owner window again.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MessageFrameCloseListener extends WindowAdapter {

    private MessageFrame frame;

    MessageFrameCloseListener(MessageFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void windowClosed(WindowEvent event) {
        this.frame.owner.setVisible(true);
    }
}
