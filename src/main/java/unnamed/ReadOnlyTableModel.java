/*
 * A table model with the given column headers and no rows whose isCellEditable always returns
 * false, so tables built on it only display values.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model.
 */
final class ReadOnlyTableModel extends DefaultTableModel {
    /** The enclosing dialog. */
    private CallFlowDialog owner;

    /** The single constructor. */
    ReadOnlyTableModel(CallFlowDialog owner, Object[] columns) {
        super(columns, 0);
        this.owner = owner;
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }
}
