/*
 * Handles the Large view button by calling the static VideoScenarioPanel.openLargeView, which shows the
 * separate VideoFrame window.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LargeViewListener implements ActionListener {

    private VideoScenarioPanel panel;

    LargeViewListener(VideoScenarioPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        VideoScenarioPanel panel$ = this.panel;
        VideoScenarioPanel.openLargeView();
    }
}
