/*
 * Table model for the scenario screen: fixes the class of each of the four columns, with Integer
 * for the two counts, and makes every cell read-only.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

final class CallTableModel extends DefaultTableModel {

CallTableModel(ScenarioScreen owner, Object[][] tableData, Object[] columns) {
    super(tableData, columns);
    this.owner = owner;
}

    private boolean[] editable = {false, false, false, false};


/**
 * Integer columns let the table use its numeric renderer, which right-aligns the counts.
 */
private Class[] columnClasses = {
    String.class, Integer.class, Integer.class, String.class
};

    private ScenarioScreen owner;

@Override
public final Class getColumnClass(int columnIndex) {
    return columnClasses[columnIndex];
}

@Override
public final boolean isCellEditable(int rowIndex, int columnIndex) {
    return editable[columnIndex];
}
}
