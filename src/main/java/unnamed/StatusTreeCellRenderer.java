/*
 * Draws the rows of a JTree whose root stands for the whole list. The root row gets an icon chosen
 * by whether the root has any children, and the tree is asked to keep row 0 expanded. Every other
 * row gets a monospaced font. An unselected row whose index is in the set given through
 * setHighlightedRows also gets an opaque pink background. That set is read each time a row is
 * drawn, so a new set shows on the next repaint.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Collections;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The status tree uses a special renderer: the root shows an icon, the entries are
 * monospaced and marked rows are highlighted.
 */
public final class StatusTreeCellRenderer extends DefaultTreeCellRenderer {
  /**
   * Never null, because setHighlightedRows swaps null for an empty set. Row indexes arrive as
   * autoboxed Integers, so the set must hold Integer values for contains to match.
   */
  private Set highlightedRows = Collections.emptySet();

  /*
   * Set the rows that are shown with a pink background;
   * the calling application determines when a row should be highlighted
   */
  public final void setHighlightedRows(Set rows) {
    highlightedRows = (rows == null)? java.util.Collections.emptySet(): rows;
  }

  @Override
  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf,
                                                      int rowIndex, boolean hasFocus) {
    JLabel label;
    // DefaultTreeCellRenderer returns itself, so this one label is reused for every row. Every
    // property set below must therefore be reset for rows that should not have it.
    label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded,
                                                       leaf, rowIndex, hasFocus);

    // Without this, a pink row drawn earlier would leave the shared label opaque, painting pink
    // over the next row, selected or not.
    label.setOpaque(false);
    // Unselected cells take the tree's background
    if(!sel) {
      label.setBackground(tree.getBackground());
    }

    // If it's the root then pick the icon by whether the tree has any entries.
    // If it is not the root then monospace it, so that the columns line up
    if(tree.getModel().getRoot() == value) {
      ImageIcon icon;
      // A root with zero children means the list has no entries.
      if(tree.getModel().getChildCount(tree.getModel().getRoot()) == 0) {
        // Empty tree: show the alert icon
        icon = new ImageIcon(this.getClass().getResource("/Icons/alert.png"));
      }
      else {
        icon = new ImageIcon(this.getClass().getResource("/Icons/ok.png"));
      }

      label.setIcon(icon);
      // Keep the root row expanded
      tree.expandRow(0);
    }
    else {
      // The root's icon must be cleared here, or the reused label would carry it onto every entry
      // row.
      label.setIcon(null);

      // The actual entries are all monospaced
      label.setFont(new Font("Monospaced", Font.PLAIN, 12));

      // If the row is marked then highlight in pink
      if(!sel && highlightedRows.contains(rowIndex)) {
        // Only unselected rows are tinted, so the selection colour still shows. setOpaque(true) is
        // required because a JLabel paints no background while it is not opaque.
        label.setBackground(new Color(0xff, 0xda, 0xda));
        label.setOpaque(true);
      }
    }

    return label;
  }
}
