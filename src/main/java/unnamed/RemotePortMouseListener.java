/*
 * Copies the port field into Settings.remotePort when the pointer leaves it; non-numeric text
 * makes Integer.parseInt throw NumberFormatException.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RemotePortMouseListener extends MouseAdapter {
   private RemoteServerPanel panel;

   RemotePortMouseListener(RemoteServerPanel panel) {
      this.panel = panel;
   }

   public final void mouseExited(MouseEvent event) {
      Settings.getInstance().remotePort = Integer.parseInt(this.panel.remotePortField.getText());
   }
}
