/*
 * A table whose tooltip is the text of the cell under the mouse pointer, passed through
 * ButtonStyler.wrapTooltip, so a value cut off by its column can still be read whole.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * A table with the full value of a cell as its tooltip, for when a value is too long to read in its column.
 */
final class CellTooltipTable extends JTable {
    /** The enclosing dialog. */
    private CallFlowDialog owner;

    /** The single constructor. */
    CellTooltipTable(CallFlowDialog owner, ReadOnlyTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public final String getToolTipText(MouseEvent event) {
        // The cell value, so that a long value is read fully.
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        // Outside any row or column rowAtPoint and columnAtPoint give -1, and the null result then
        // shows no tooltip; String.valueOf makes a null cell read "null".
        return row >= 0 && column >= 0 ? ButtonStyler.wrapTooltip(String.valueOf(getValueAt(row, column))) : null;
    }
}
