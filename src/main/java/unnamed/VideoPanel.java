/*
 * Shows the latest video frame and its caption, accepting frames on any thread through onFrame and
 * handing display work to the Swing event thread. The newest frame and caption are kept in
 * volatile fields, and updatePending ensures at most one CaptionUpdater is queued at a time. That
 * updater copies the frame into displayedImage, which VideoCanvas paints.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Displays video frames received from VideoReceiver as an image with a caption */
public final class VideoPanel extends JPanel implements FrameListener {
    final VideoCanvas canvas;
    public final CaptionArea caption;
    final boolean compact;
    volatile BufferedImage currentImage;
    volatile String captionText = "No video yet";
    /**
     * True while an update is queued; frames arriving meanwhile only overwrite currentImage and
     * captionText, so intermediate frames are dropped and only the newest is shown.
     */
    final AtomicBoolean updatePending = new AtomicBoolean(false);
    BufferedImage displayedImage;

    public VideoPanel() {
        this(false);
    }

    public VideoPanel(boolean compact) {
        canvas = new VideoCanvas(this, compact);
        caption = new CaptionArea(this, compact ? 3 : 2);
        this.compact = compact;
        this.caption.setEditable(false);
        this.caption.setFocusable(false);
        this.caption.setOpaque(false);
        this.caption.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        this.caption.setLineWrap(true);
        this.caption.setWrapStyleWord(true);
        this.caption.setFont(UIManager.getFont("Label.font"));
        this.caption.setText(this.captionText);

        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        // A compact panel shows only the canvas; its caption area is built but not added.
        if (!compact) add(caption, BorderLayout.SOUTH);
    }

    @Override
    public final void onFrame(BufferedImage frame, String caption) {
        currentImage = frame;
        captionText = caption;
        if (updatePending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(new CaptionUpdater(this));
        }
    }
}
