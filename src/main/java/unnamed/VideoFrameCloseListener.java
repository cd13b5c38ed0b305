/*
 * Removes the frame's video panel from VideoReceiver once the window is disposed, so no more
 * frames reach it.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class VideoFrameCloseListener extends WindowAdapter {
    private VideoFrame frame;

    VideoFrameCloseListener(VideoFrame frame) {
        super();
        this.frame = frame;
    }

    @Override
    public final void windowClosed(WindowEvent e) {
        VideoReceiver.removeListener(frame.panel);
    }
}
