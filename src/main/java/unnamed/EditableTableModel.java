/*
 * Decides which checkbox columns of the dialog table a row may toggle, and renders columns 0 to 3
 * as checkboxes and the rest as text. It reads the role text in column 5, and owner.dialogs at the
 * same index, so that list must hold one dialog per row in row order.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

/**
 * The model of the dialog table.
 */
final class EditableTableModel extends DefaultTableModel {

	EditableTableModel(TraceToScenarioDialog owner, Object[] headers) {
		super(headers, 0);
		this.owner = owner;
	}

	@Override
	public final boolean isCellEditable(int row, int col) {
		// column 0 always; column 1 only for a client dialog; columns 2 and 3 only where the dialog allows it
		if (col == 0 || (col == 1 && "client".equals(getValueAt(row, 5))) ||
			(col == 2 && owner.dialogs.get(row).mediaChanged) ||
			(col == 3 && owner.dialogs.get(row).transferred)) return true;
		return false;
	}

	@Override
	public final Class<?> getColumnClass(int col) {

		if (col <= 3) {
			return Boolean.class; // the first four columns are checkboxes
		}
		return String.class;
	}

	private TraceToScenarioDialog owner;
}
