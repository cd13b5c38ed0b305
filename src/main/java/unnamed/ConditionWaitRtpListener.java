/*
 * Disables every input of the condition panel when the Wait for RTP radio is selected, since that
 * mode takes no values; apply then builds a plain waitRTP entry.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConditionWaitRtpListener implements ActionListener {
    private ConditionPanel owner;

    ConditionWaitRtpListener(ConditionPanel owner) { this.owner = owner; }
    
    @Override
    public final void actionPerformed(ActionEvent e) {
        ConditionPanel condition = this.owner;
        // Also refills the goto label list, which stays disabled in this mode.
        ConditionPanel.fillLabelCombo(condition.labelCombo);
        if(condition.waitRtpRadio.isSelected()) {
            condition.labelNameField.setEnabled(false);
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
