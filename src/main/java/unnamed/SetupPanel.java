/*
 * Stacks the setup screen in one column. The account and license panels share the first cell,
 * followed by the scenario panel, the remote-server panel and a Next button aligned right. The
 * scenario panel, remote-server panel, license panel and Next button are package fields, while the account panel
 * is only a local variable.
 */
package unnamed;

import javax.swing.JButton;
import javax.swing.JPanel;
import net.miginfocom.swing.MigLayout;

public final class SetupPanel extends JPanel {
   RemoteServerPanel remoteServerPanel;
   private MainPanel owner;
   LocalAddressPanel scenarioPanel;
   JButton nextButton;
   LicensePanel licensePanel;

   public SetupPanel(MainPanel owner) {
      this.owner = owner;
      this.setLayout(new MigLayout("wrap 1, ins 0", "[grow]", "[][grow][][]"));
      SetupPanel self = this;
      AccountPanel accountPanel = new AccountPanel();
      self.licensePanel = new LicensePanel();
      self.scenarioPanel = new LocalAddressPanel(self.owner);
      self.remoteServerPanel = new RemoteServerPanel(self.owner);
      self.nextButton = ButtonStyler.primaryButton(new JButton("Next"));
      self.add(accountPanel, "flowx,cell 0 0,alignx center,sizegroupy 1,grow");
      self.add(self.licensePanel, "cell 0 0,sizegroupy 1,grow");
      self.add(self.scenarioPanel, "cell 0 1,grow, height :200:");
      self.add(self.remoteServerPanel, "cell 0 2,grow");
      self.add(self.nextButton, "cell 0 3,alignx right");
   }
}
