/*
 * One shared JCheckBox is reconfigured and returned for every cell, so each property is set again
 * on every call. The view row is converted to a model row before owner.pauseEnabled is read, so
 * the enabled state stays on the right row after sorting or filtering.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A checkbox with the row background; where the row allows no change it is disabled, not hidden.
 */
final class CheckBoxCellRenderer implements TableCellRenderer {

	CheckBoxCellRenderer(TraceToScenarioDialog owner) {
		this.owner = owner;
		checkBox = new JCheckBox();
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object val, boolean sel, boolean focus, int row, int col) {
		int dialogRow = table.convertRowIndexToModel(row);
		// Any value other than Boolean.TRUE, null included, shows as unchecked.
		checkBox.setSelected(Boolean.TRUE.equals(val));
		checkBox.setEnabled(owner.pauseEnabled.get(dialogRow));
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBackground(sel ? table.getSelectionBackground() : table.getBackground());
		return checkBox;
	}

	private final JCheckBox checkBox;
	private TraceToScenarioDialog owner;
}
