/*
 * Builds a vertical column of four icon labels that act as buttons for the scenario entries,
 * stacked as up, add, remove and down. Each label gets either a raised bevel border or, when
 * ButtonStyler enables hover effects, an accent-colored highlight driven by a HoverBorderListener.
 * The labels are package-visible fields, and no click listener is attached here.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import net.miginfocom.swing.MigLayout;

/** Scenario entry manipulation buttons */
public final class ScenarioButtonPanel extends JPanel {
    JLabel downButton;
    JLabel addButton;
    JLabel removeButton;
    JLabel upButton;

    public ScenarioButtonPanel() {
        setLayout(new MigLayout("filly, ins 0", "[]", "[]push[]push[]push[]"));

        // One raised bevel border instance is shared by all four labels.
        Border border = BorderFactory.createRaisedBevelBorder();

        upButton = new JLabel();
        upButton.setToolTipText("Shift up selected scenario entry");
        upButton.setIcon(new ImageIcon(getClass().getResource("/Icons/up.png")));
        applyHoverEffect(upButton, border);
        add(upButton, "wrap");

        addButton = new JLabel();
        addButton.setToolTipText("Add new scenario entry");
        addButton.setIcon(new ImageIcon(getClass().getResource("/Icons/left.png")));
        applyHoverEffect(addButton, border);
        add(addButton, "wrap");

        removeButton = new JLabel();
        removeButton.setToolTipText("Remove entry from scenario");
        removeButton.setIcon(new ImageIcon(getClass().getResource("/Icons/right.png")));
        applyHoverEffect(removeButton, border);
        add(removeButton, "wrap");

        downButton = new JLabel();
        downButton.setToolTipText("Shift down selected scenario entry");
        downButton.setIcon(new ImageIcon(getClass().getResource("/Icons/down.png")));
        applyHoverEffect(downButton, border);
        add(downButton);
    }

    /** Gives the button the raised border, or a hover effect when hover effects are enabled. */
    private static void applyHoverEffect(JLabel button, Border raisedBorder) {
        if (!ButtonStyler.isFlatLafActive()) {
            button.setBorder(raisedBorder);
            return;
        }

        // The normal border's 3-pixel empty inset equals the hover border's 1-pixel line plus
        // 2-pixel padding, so swapping borders on hover leaves the icon in place.
        Border normalBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        CompoundBorder hoverBorder = BorderFactory.createCompoundBorder(
                new LineBorder(ButtonStyler.accentColor(), 1, true),
                BorderFactory.createEmptyBorder(2, 2, 2, 2));

        button.setBorder(normalBorder);
        // Transparent until hovered; the listener makes the label opaque so its tinted background
        // shows.
        button.setOpaque(false);
        button.addMouseListener(new HoverBorderListener(button, hoverBorder, normalBorder));
    }
}
