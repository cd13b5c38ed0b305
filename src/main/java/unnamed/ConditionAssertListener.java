/*
 * Enables only the assertion kind combo and its value field when the Assert radio is selected, and
 * disables the label, goto and if inputs. No combo is refilled, because the assertion kinds are
 * fixed at construction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConditionAssertListener implements ActionListener {
    private ConditionPanel owner;

    ConditionAssertListener(ConditionPanel owner) { this.owner = owner; }

    @Override
    public final void actionPerformed(ActionEvent e) {
        ConditionPanel condition = this.owner;
        if(condition.assertRadio.isSelected()) {
            condition.labelNameField.setEnabled(false);
            condition.labelCombo.setEnabled(false);
            condition.varCombo.setEnabled(false);
            condition.opCombo.setEnabled(false);
            condition.valueField.setEnabled(false);
            condition.targetCombo.setEnabled(false);
            condition.assertWhatCombo.setEnabled(true);
            condition.assertValueField.setEnabled(true);
        }
    }
}
