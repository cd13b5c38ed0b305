/*
 * Builds the remote-server form: a client-mode checkbox, IP, port and path fields, and a status
 * label. The checkbox starts from Settings.clientMode and decides whether the IP and port fields
 * are enabled. The path field is enabled only in client mode with a WS or WSS transport. The
 * initial IP and port come from SipVariableRegistry, and the port is also copied into Settings.
 * Listeners write edits back to Settings, and the toggle listener and ProtocolPanel call
 * updatePathEnabled when the mode or transport changes.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class RemoteServerPanel extends JPanel {
   MainPanel owner;
   JLabel ipStatusLabel;
   JTextField remoteIpField;
   JTextField remotePathField;
   JCheckBox remoteCheckBox;
   JTextField remotePortField;

   public RemoteServerPanel(MainPanel owner) {
      this.owner = owner;
      this.setLayout(new MigLayout("fill", "[][][]", "[][]"));
      this.setBorder(BorderFactory.createTitledBorder("Remote Server"));
      this.remoteCheckBox = new JCheckBox("Remote Server");
      this.remoteCheckBox.setToolTipText("Select if message will be sent to remote server");
      // Mirrors Settings.clientMode, so the form opens in the stored mode.
      if (Settings.getInstance().clientMode) {
         this.remoteCheckBox.setSelected(true);
      } else {
         this.remoteCheckBox.setSelected(false);
      }

      this.remoteCheckBox.addActionListener(new RemoteServerToggleListener(this));
      this.add(this.remoteCheckBox, "wrap");
      JPanel serverPanel = new JPanel(new MigLayout("fill"));
      serverPanel.setBorder(BorderFactory.createTitledBorder("Remote Server"));
      this.remoteIpField = new JTextField(32);
      this.remoteIpField.setToolTipText("Remote Server IP address");
      // The IP is shown only when the registry value is non-null and is not the text "null" in any
      // letter case; a stored "NULL" leaves the field empty.
      if (SipVariableRegistry.getRemoteIp() != null && !SipVariableRegistry.getRemoteIp().equalsIgnoreCase("null")) {
         this.remoteIpField.setText(SipVariableRegistry.getRemoteIp());
      }

      if (this.remoteCheckBox.isSelected()) {
         this.remoteIpField.setEnabled(true);
      } else {
         this.remoteIpField.setEnabled(false);
      }

      // The address is resolved when the pointer leaves the field, not on each keystroke.
      this.remoteIpField.addMouseListener(new RemoteIpMouseListener(this));
      serverPanel.add(this.remoteIpField, "grow, width ::300");
      this.add(serverPanel, "growx");
      JPanel portPanel = new JPanel(new MigLayout("fill"));
      portPanel.setBorder(BorderFactory.createTitledBorder("Remote Server Port"));
      this.remotePortField = new JTextField(9);
      this.remotePortField.setInputVerifier(new PortVerifier());
      this.remotePortField.setToolTipText("Remote Server port");
      // A registry port must parse as an int, or Integer.parseInt throws during construction. With
      // no registry port, 5060 goes into both the field and Settings.
      if (SipVariableRegistry.getRemotePort() != null) {
         this.remotePortField.setText(SipVariableRegistry.getRemotePort());
         Settings.getInstance().remotePort = Integer.parseInt(SipVariableRegistry.getRemotePort());
      } else {
         this.remotePortField.setText("5060");
         Settings.getInstance().remotePort = 5060;
      }

      this.remotePortField.addMouseListener(new RemotePortMouseListener(this));
      if (this.remoteCheckBox.isSelected()) {
         this.remotePortField.setEnabled(true);
      } else {
         this.remotePortField.setEnabled(false);
      }

      portPanel.add(this.remotePortField);
      this.add(portPanel, "growx");
      JPanel pathPanel = new JPanel(new MigLayout("fill"));
      pathPanel.setBorder(BorderFactory.createTitledBorder("Remote Path"));
      // Defaults to /ws. The value reaches Settings.logFile only on focus loss or through
      // updatePathEnabled.
      this.remotePathField = new JTextField("/ws");
      remotePathField.addFocusListener(new RemotePathFocusListener(this));
      pathPanel.add(remotePathField, "growx, width ::100");
      this.add(pathPanel, "growx, wrap");
      this.ipStatusLabel = new JLabel(" ");
      this.add(this.ipStatusLabel, "growx");
      // The address verifier is attached last because it needs the status label and the port
      // field, both created just above.
      this.remoteIpField.setInputVerifier(new AddressVerifier(this.ipStatusLabel, this.remotePortField));
      // Sets the path field's initial enabled state from the checkbox and the stored transport.
      this.updatePathEnabled();
   }

   /**
    * Enables the path field only in client mode with WS or WSS. In that case a non-empty path is
    * also copied to Settings.logFile, while an empty one leaves the previous value. Every other
    * combination, for example client mode with UDP, disables the field.
    */
   public final void updatePathEnabled() {
      if (this.remoteCheckBox.isSelected()) {
         switch(Settings.getInstance().transport) {
         case WS:
         case WSS:
            this.remotePathField.setEnabled(true);
            if (!this.remotePathField.getText().isEmpty()) {
               Settings.getInstance().logFile = this.remotePathField.getText();
            }
            return;
         default:
            break;
         }
      }

      this.remotePathField.setEnabled(false);
   }
}
