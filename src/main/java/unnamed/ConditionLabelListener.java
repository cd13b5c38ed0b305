/*
 * When the Label radio is selected, enables only the label name field and disables the goto, if
 * and assert inputs; a click that leaves another mode selected changes nothing.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConditionLabelListener implements ActionListener {
	private ConditionPanel owner;

	ConditionLabelListener(ConditionPanel owner) { this.owner = owner; }

	@Override
	public final void actionPerformed(ActionEvent e) {
		ConditionPanel condition = this.owner;
		if(condition.labelRadio.isSelected()) {
			condition.labelNameField.setEnabled(true);
			condition.labelCombo.setEnabled(false);
			condition.varCombo.setEnabled(false);
			condition.opCombo.setEnabled(false);
			condition.valueField.setEnabled(false);
			condition.targetCombo.setEnabled(false);
			condition.assertWhatCombo.setEnabled(false);
			condition.assertValueField.setEnabled(false);
		}
	}
}
