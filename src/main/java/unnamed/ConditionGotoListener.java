/*
 * On a Goto radio action, refills the goto label list from the scenario's current labels, then
 * enables only that list if Goto is selected.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConditionGotoListener implements ActionListener {
    private ConditionPanel owner;

    ConditionGotoListener(ConditionPanel owner) { this.owner = owner; }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        ConditionPanel condition = owner;
        // The refill runs before the selection check, so the list reflects labels added since the
        // radio last fired.
        ConditionPanel.fillLabelCombo(condition.labelCombo);
        if(condition.gotoRadio.isSelected()) {
            condition.labelNameField.setEnabled(false);
            condition.labelCombo.setEnabled(true);
            condition.varCombo.setEnabled(false);
            condition.opCombo.setEnabled(false);
            condition.valueField.setEnabled(false);
            condition.targetCombo.setEnabled(false);
            condition.assertWhatCombo.setEnabled(false);
            condition.assertValueField.setEnabled(false);
        }
    }
}
