/*
 * Applies the Remote Server checkbox. Selecting it makes the IP and port fields editable and
 * enabled and sets Settings.clientMode; clearing it disables them and clears the flag. Either way
 * the scenario panel is refreshed.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoteServerToggleListener implements ActionListener {
   private RemoteServerPanel panel;

   RemoteServerToggleListener(RemoteServerPanel panel) {
      this.panel = panel;
   }

   public final void actionPerformed(ActionEvent event) {
      RemoteServerPanel panel;
      if ((panel = this.panel).remoteCheckBox.isSelected()) {
         panel.remoteIpField.setEditable(true);
         panel.remoteIpField.setEnabled(true);
         panel.remotePortField.setEditable(true);
         panel.remotePortField.setEnabled(true);
         Settings.getInstance().clientMode = true;
         panel.owner.startingPanel.scenarioPanel.refresh();
      } else {
         panel.remoteIpField.setEnabled(false);
         panel.remotePortField.setEnabled(false);
         Settings.getInstance().clientMode = false;
         panel.owner.startingPanel.scenarioPanel.refresh();
      }

      // Checked last, so the path field follows the new checkbox state.
      panel.updatePathEnabled();
   }
}
