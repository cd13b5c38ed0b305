/*
 * When the pointer leaves the IP field, resolves the field's text through DnsSrvResolver and
 * stores both the resolved address and the raw text in Settings.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RemoteIpMouseListener extends MouseAdapter {
   private RemoteServerPanel panel;

   RemoteIpMouseListener(RemoteServerPanel panel) {
      this.panel = panel;
   }

   public final void mouseExited(MouseEvent event) {
      try {
         Settings.getInstance().remoteAddress = DnsSrvResolver.resolveHost(this.panel.remoteIpField.getText());
         Settings.getInstance().remoteHost = this.panel.remoteIpField.getText();
         // When DnsSrvResolver.srvPort is non-null after the lookup, it overwrites the port field
         // and the status label shows host:port. Otherwise the label is blanked, and any exception
         // is shown in an error dialog.
         if (DnsSrvResolver.srvPort != null) {
            this.panel.remotePortField.setText(DnsSrvResolver.srvPort);
            this.panel.ipStatusLabel.setText(DnsSrvResolver.srvHost + ":" + DnsSrvResolver.srvPort);
         } else {
            this.panel.ipStatusLabel.setText(" ");
         }
      } catch (Exception e) {
         ErrorDialogs.showError(e, "Remote IP address");
      }

   }
}
