/*
 * A table model with a checkbox in column 0 and integers in column 2. A row's checkbox is editable
 * only while owner.pauseEnabled holds true at that row index, so that list must match the rows one
 * to one.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

/**
 * A table model with a checkbox column.
 */
final class SelectionTableModel extends DefaultTableModel {

	SelectionTableModel(TraceToScenarioDialog owner, Object[] headers) {
		super(headers, 0);
		this.owner = owner;
	}

	@Override
	public final boolean isCellEditable(int row, int col) {
		// only the checkbox column, where the row allows it
		return col == 0 && owner.pauseEnabled.get(row);
	}

	@Override
	public final Class<?> getColumnClass(int col) {

		if (col == 0) return Boolean.class; // a checkbox
		if (col == 2) return Integer.class;
		return String.class;
	}

	private TraceToScenarioDialog owner;
}
