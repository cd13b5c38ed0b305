/*
 * Shows the license details: a read-only machine ID taken from Settings, and a serial field
 * prefilled only with a serial that EditionInfo.isValidSerial accepts. Below them it offers trial
 * and buy buttons when no edition is current, only the buy button for a non-paid edition, and
 * neither button for a paid license.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class LicensePanel extends JPanel {
	private JTextField machineIdField;
	JTextField serialField;

	public LicensePanel() {
		this.setBorder(BorderFactory.createTitledBorder("License Info"));
		this.setLayout(new MigLayout("wrap 1", "[]", "[][][][]"));
		Settings.getInstance().machineId = Settings.getInstance().machineId;
		this.machineIdField = new JTextField(Settings.getInstance().machineId);
		this.machineIdField.setEditable(false);
		String serial = Settings.getInstance().serialNumber;
		// An invalid stored serial becomes an empty field instead of being shown.
		this.serialField = new JTextField(EditionInfo.editionOf(Settings.getInstance().machineId, serial) != null ? serial : "");
		// Putting the caret at 0 keeps the start of a long serial in view.
		this.serialField.setCaretPosition(0);
		JLabel idLabel = new JLabel("Machine ID:");
		ButtonStyler.accentLabel(idLabel);
		JLabel serialLabel = new JLabel("Serial Number:");
		ButtonStyler.accentLabel(serialLabel);
		this.add(idLabel, "gap 10");
		this.add(machineIdField, "sg 1, gap 10, growx");
		this.add(serialLabel, "gap 10, gaptop 10");
		this.add(serialField, "growx,sizegroupx 1,gapx 10,sizegroupy 1,aligny baseline");
		final JButton trialButton = new JButton("Start free trial");
		trialButton.setToolTipText("A 5-day trial serial number by email: the trial page opens with this Machine ID filled in");
		trialButton.addActionListener(event -> LicenseDialogs.openTrialPage(this));
		final JButton buyButton = new JButton("Buy a license");
		buyButton.setToolTipText("Opens the Buy page and copies the Machine ID, which the checkout asks for");
		buyButton.addActionListener(event -> LicenseDialogs.openPurchasePage(this));
		// A null current edition means no license at all, so both options appear together on one
		// split row.
		if (LicenseDialogs.currentEdition() == null) {
			this.add(trialButton, "split 2, gap 10, gaptop 10");
			this.add(buyButton, "gaptop 10");
		} else if (!LicenseDialogs.isPaidLicense()) {
			this.add(buyButton, "gap 10, gaptop 10");
		}
	}

}
