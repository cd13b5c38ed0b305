/*
 * Writes the checkbox's state into the shared Settings.videoOn flag whenever the box is clicked;
 * the video panel reads the box's initial state from that same flag.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class VideoProcessCheckListener implements ActionListener {

    private JCheckBox checkBox;
    private VideoScenarioPanel panel;


    VideoProcessCheckListener(VideoScenarioPanel panel, JCheckBox checkBox) {
        this.checkBox = checkBox;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        Settings.getInstance().videoOn = this.checkBox.isSelected();
    }
}
