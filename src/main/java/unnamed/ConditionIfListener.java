/*
 * Prepares the if mode by refilling the target combo with the scenario's labels and the variable
 * combo with fixed entries plus variable names, then enables only the if inputs when the If radio
 * is selected.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class ConditionIfListener implements ActionListener {
    private ConditionPanel owner;

    ConditionIfListener(ConditionPanel owner) { this.owner = owner; }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        ConditionPanel condition = this.owner;
        ConditionPanel.fillLabelCombo(condition.targetCombo);
        JComboBox combo = condition.varCombo;
        
        int countEntries = EntryRegistry.countEntries();
        combo.removeAllItems();
        // REQ, Resp and CCnt are always offered first, ahead of any scenario variables.
        combo.addItem("REQ");
        combo.addItem("Resp");
        combo.addItem("CCnt");
        // Both VARIABLE and RANDOMVARIABLE entries are listed by name, in registry order; a
        // rebuild drops the previous selection.
        for(int i = 0; i < countEntries; i++) {
            ScenarioEntry entry = EntryRegistry.getEntry(i);
            if(entry.kind == ScenarioEntryKind.VARIABLE || entry.kind == ScenarioEntryKind.RANDOMVARIABLE) {
                combo.addItem(new String(entry.getName()));
            }
        }

        if(condition.ifRadio.isSelected()) {
            condition.labelNameField.setEnabled(false);
            condition.labelCombo.setEnabled(false);
            condition.varCombo.setEnabled(true);
            condition.opCombo.setEnabled(true);
            condition.valueField.setEnabled(true);
            condition.targetCombo.setEnabled(true);
            condition.assertWhatCombo.setEnabled(false);
            condition.assertValueField.setEnabled(false);
        }
    }
}
