/*
 * A table whose tooltip depends only on the column under the mouse. The view column is converted
 * to the model index, so a moved column keeps its text, and a point outside every cell shows none.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * The dialog table: the tooltips of its columns.
 */
@SuppressWarnings("serial")
final class TooltipTable extends JTable {

	TooltipTable(TraceToScenarioDialog owner, EditableTableModel model) {
		super(model);
		this.owner = owner;
	}

	/**
	 * The explanation of the column under the mouse.
	 */
	@Override
	public final String getToolTipText(MouseEvent eve) {
		int row = rowAtPoint(eve.getPoint());
		int col = columnAtPoint(eve.getPoint());
		if (row < 0 || col < 0) return null;
		return TraceToScenarioDialog.columnTooltip(convertColumnIndexToModel(col));
	}

	private TraceToScenarioDialog owner;
}
