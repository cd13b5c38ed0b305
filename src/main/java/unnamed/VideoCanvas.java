/*
 * Paints a VideoPanel's displayed image scaled to fit and centered on a black background, or a
 * gray placeholder when no image has arrived yet. Compact canvases are smaller and outlined in
 * gray.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

final class VideoCanvas extends JComponent {
    private VideoPanel owner;

    VideoCanvas(VideoPanel owner, boolean compact) {
        super();
        this.owner = owner;
        this.setPreferredSize(compact ? new Dimension(160, 120) : new Dimension(480, 360));
        this.setMinimumSize(compact ? new Dimension(80, 60) : new Dimension(160, 120));
        if (compact) this.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }

    @Override
    protected final void paintComponent(Graphics g) {
        // Works on a copy of the Graphics so the interpolation hint does not leak; the copy is
        // disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, getWidth(), getHeight());

            BufferedImage img;
            if ((img = this.owner.displayedImage) == null) {
                g2.setColor(Color.GRAY);
                String msg = "No video";
                FontMetrics fm = g2.getFontMetrics();
                // Centered horizontally; the text baseline sits at half the height.
                g2.drawString(msg, (getWidth() - fm.stringWidth(msg)) / 2, getHeight() / 2);
            } else {
                // Taking the smaller ratio keeps the aspect ratio: a 640x480 image in a 480x300
                // canvas scales by 0.625 to 400x300 and is drawn 40 pixels from the left.
                double scale = Math.min((double) getWidth() / img.getWidth(),
                        (double) getHeight() / img.getHeight());
                // At least one pixel in each direction, even for a very small canvas.
                int w = Math.max(1, (int) (img.getWidth() * scale));
                int h = Math.max(1, (int) (img.getHeight() * scale));
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
        } finally {
            g2.dispose();
        }
    }
}
