/*
 * No button handler: it disposes the update prompt and shows the owner window again, without
 * downloading anything.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UpdatePromptNoListener implements ActionListener {
    private UpdatePromptFrame frame;

    UpdatePromptNoListener(UpdatePromptFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        UpdatePromptFrame f = this.frame;
        f.dispose();
        f.owner.setVisible(true);
    }
}
