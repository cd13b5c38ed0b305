/*
 * Yes button handler: it hands over to the prompt frame's save dialog and download flow.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdatePromptYesListener implements ActionListener {
    private UpdatePromptFrame frame;

    UpdatePromptYesListener(UpdatePromptFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.frame.saveNewVersion();
    }
}
