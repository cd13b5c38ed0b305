/*
 * A table model, built with the given headers and no rows, whose cells the user can never edit.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

final class NonEditableTableModel extends DefaultTableModel {

	private TraceToScenarioDialog owner;

	NonEditableTableModel(TraceToScenarioDialog owner, Object[] headers) {
		super(headers, 0);
		this.owner = owner;
	}

	@Override
	public final boolean isCellEditable(int row, int col) {
		return false;
	}
}
