/*
 * A table header with the same column tooltips as the cells. The header's view column is mapped to
 * a model index through owner.dialogTable, so that table must exist before the first tooltip is
 * asked for; outside any column there is none.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * The header of the dialog table.
 */
@SuppressWarnings("serial")
final class TooltipTableHeader extends JTableHeader {

	TooltipTableHeader(TraceToScenarioDialog owner, TableColumnModel model) {
		super(model);
		this.owner = owner;
	}

	/**
	 * The explanation of a column when the mouse pauses above the header.
	 */
	@Override
	public final String getToolTipText(MouseEvent eve) {
		int col = columnAtPoint(eve.getPoint());
		if (col < 0) return null;
		return TraceToScenarioDialog.columnTooltip(owner.dialogTable.convertColumnIndexToModel(col));
	}

	private TraceToScenarioDialog owner;
}
