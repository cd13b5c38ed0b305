/*
 * Runs on the event thread to publish a VideoPanel's latest frame and caption and trigger a
 * repaint.
 */
package unnamed;

import javax.swing.JTextArea;

final class CaptionUpdater implements Runnable {
    private VideoPanel panel;

    CaptionUpdater(VideoPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        // Clearing the flag first lets a frame that arrives during this run queue another update.
        VideoPanel panel;
        (panel = this.panel).updatePending.set(false);
        panel.displayedImage = panel.currentImage;

        JTextArea caption = panel.caption;
        String text;
        if (panel.compact) {
            text = panel.captionText;
        } else {
            String captionStr;
            String[] lines;
            if ((lines = (captionStr = panel.captionText).split("\n")).length < 3) {
                text = captionStr;
            } else {
                // Keeps the first two lines and appends the rest after six spaces with no
                // separators, so "a\nb\nc\nd" becomes "a\nb      cd".
                StringBuilder sb = new StringBuilder(lines[0]).append('\n').append(lines[1]).append("      ");
                for (int i = 2; i < lines.length; i++) sb.append(lines[i]);
                text = sb.toString();
            }
        }
        caption.setText(text);
        panel.canvas.repaint();
    }
}
