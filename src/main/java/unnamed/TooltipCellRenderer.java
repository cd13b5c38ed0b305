/*
 * Cell renderer for the unexpected-messages column that gives each cell a wrapped tooltip with its
 * text.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class TooltipCellRenderer extends DefaultTableCellRenderer {

TooltipCellRenderer(ScenarioScreen owner) {
    super();
    this.owner = owner;
}
    private ScenarioScreen owner;

@Override
public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
    final Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
    // A space is added after each comma so the wrapped tooltip can break there, turning
    // "INVITE,BYE" into "INVITE, BYE"; a null or empty value removes the tooltip.
    final String text = (value == null || value.toString().isEmpty()) ? null : value.toString().replace(",", ", ");
    setToolTipText(text == null ? null : ButtonStyler.wrapTooltip(text));
    return renderer;
}
}
