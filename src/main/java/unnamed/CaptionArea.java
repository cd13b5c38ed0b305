/*
 * Text area whose size ignores the width of its text, so the caption wraps instead of widening the
 * video panel.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JTextArea;

final class CaptionArea extends JTextArea {
    private VideoPanel owner;

    CaptionArea(VideoPanel owner, int rows) {
        super(rows, 20);
        this.owner = owner;
    }

    /**
     * The preferred width is the column count times the column width plus the left and right
     * insets; the constructor sets 20 columns.
     */
    @Override
    public final Dimension getPreferredSize() {
        Dimension dimension;
        (dimension = super.getPreferredSize()).width = this.getColumns() * this.getColumnWidth()
                + getInsets().left + getInsets().right;

        return dimension;
    }

    /**
     * The minimum width is four columns, since the shift by 2 multiplies the column width by 4.
     */
    @Override
    public final Dimension getMinimumSize() {
        Dimension dimension;
        (dimension = super.getMinimumSize()).width = (this.getColumnWidth() << 2)
                + getInsets().left + getInsets().right;

        return dimension;
    }
}
