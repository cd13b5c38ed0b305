/*
 * Swaps a label between its hover and normal borders as the pointer enters and leaves it, tinting
 * the label while it is hovered.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

final class HoverBorderListener extends MouseAdapter {
    private JLabel label;
    private Border hoverBorder;
    private Border normalBorder;

    HoverBorderListener(JLabel label, Border hoverBorder, Border normalBorder) {
        super();
        this.label = label;
        this.hoverBorder = hoverBorder;
        this.normalBorder = normalBorder;
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        label.setBorder(hoverBorder);
        // The tint is the panel background mixed with 18 percent of the accent color; a JLabel
        // paints its background only when opaque, hence the next line.
        label.setBackground(ButtonStyler.blend(
                UIManager.getColor("Panel.background"),
                ButtonStyler.accentColor(),
                0.18f));
        label.setOpaque(true);
        label.repaint();
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        label.setBorder(normalBorder);
        label.setOpaque(false);
        label.repaint();
    }
}
