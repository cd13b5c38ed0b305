/*
 * Action listener for the Video button that opens the video window through VideoFrame.showFrame.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VideoListener implements ActionListener {

VideoListener(ScenarioScreen owner) {
    this.owner = owner;
}
    private ScenarioScreen owner;

@Override
public final void actionPerformed(ActionEvent evt) {
    VideoFrame.showFrame();
}
}
