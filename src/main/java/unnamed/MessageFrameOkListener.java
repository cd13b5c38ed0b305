/*
 * OK button handler of the message frame: it disposes that frame and makes its owner window
 * visible again.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MessageFrameOkListener implements ActionListener {
    private MessageFrame frame;

    MessageFrameOkListener(MessageFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        MessageFrame f = this.frame;
        f.dispose();
        f.owner.setVisible(true);
    }
}
