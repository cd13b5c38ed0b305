/*
 * Handles the Large view button by calling the static VideoPanel2.openLargeView, which shows the
 * separate VideoFrame window.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LargeViewListener implements ActionListener {

    private VideoPanel2 panel;

    LargeViewListener(VideoPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        VideoPanel2 panel$ = this.panel;
        VideoPanel2.openLargeView();
    }
}
