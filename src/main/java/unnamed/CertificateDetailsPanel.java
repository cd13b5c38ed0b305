/*
 * The subject fields of the self-signed certificate dialog: common name, organization, locality,
 * state and country. getSubject gives them as a keytool -dname, leaving out empty fields and
 * escaping commas.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class CertificateDetailsPanel extends JPanel {
	JTextField commonNameField = new JTextField(24);
	JTextField organizationField = new JTextField(24);
	JTextField localityField = new JTextField(24);
	JTextField stateField = new JTextField(24);
	JTextField countryField = new JTextField(4);

	public CertificateDetailsPanel() {
		this.setBorder(BorderFactory.createTitledBorder("Certificate subject"));
		this.setLayout(new MigLayout("wrap 2", "[][grow]", ""));
		this.addRow("Common name (CN):", this.commonNameField);
		this.addRow("Organization (O):", this.organizationField);
		this.addRow("Locality (L):", this.localityField);
		this.addRow("State (ST):", this.stateField);
		this.addRow("Country (C):", this.countryField);
	}

	private void addRow(String text, JTextField field) {
		JLabel label = new JLabel(text);
		ButtonStyler.accentLabel(label);
		this.add(label);
		this.add(field, "growx");
	}

	/** The subject as "C=…, ST=…, L=…, O=…, CN=…". */
	public String getSubject() {
		StringBuilder subject = new StringBuilder();
		part(subject, "C", this.countryField);
		part(subject, "ST", this.stateField);
		part(subject, "L", this.localityField);
		part(subject, "O", this.organizationField);
		part(subject, "CN", this.commonNameField);
		return subject.toString();
	}

	private static void part(StringBuilder subject, String key, JTextField field) {
		String value = field.getText().trim();
		if (value.isEmpty())
			return;
		if (subject.length() > 0)
			subject.append(", ");
		subject.append(key).append('=').append(value.replace("\\", "\\\\").replace(",", "\\,"));
	}
}
