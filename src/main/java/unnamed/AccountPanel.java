/*
 * The account part of the setup screen: From and To user names and the authentication user name
 * and password. The fields start from the restored SipVariableRegistry values, else from Settings,
 * and each focus loss writes all four back to Settings and the registry.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class AccountPanel extends JPanel {
	JTextField fromField;
	JTextField toField;
	JTextField authUserField;
	JPasswordField authPasswordField;

	public AccountPanel() {
		this.setBorder(BorderFactory.createTitledBorder("Account"));
		this.setLayout(new MigLayout("wrap 2", "[][grow]", "[][][][]"));
		Settings settings = Settings.getInstance();
		this.fromField = this.addField("From user:", new JTextField(restored(SipVariableRegistry.getFromUsername(), settings.fromUsername), 16));
		this.toField = this.addField("To user:", new JTextField(restored(SipVariableRegistry.getToUsername(), settings.toUsername), 16));
		this.authUserField = this.addField("Auth user:", new JTextField(restored(SipVariableRegistry.getAuthUsername(), settings.userName), 16));
		this.authPasswordField = this.addField("Auth password:", new JPasswordField(restored(SipVariableRegistry.getAuthPassword(), settings.password), 16));
		this.store();
	}

	private static String restored(String saved, String current) {
		return saved != null ? saved : current;
	}

	private <T extends JTextField> T addField(String text, T field) {
		JLabel label = new JLabel(text);
		ButtonStyler.accentLabel(label);
		this.add(label, "gap 10");
		this.add(field, "growx");
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				AccountPanel.this.store();
			}
		});
		return field;
	}

	/** Writes the four fields to Settings and the registry. */
	final void store() {
		Settings settings = Settings.getInstance();
		settings.fromUsername = this.fromField.getText();
		settings.toUsername = this.toField.getText();
		settings.userName = this.authUserField.getText();
		settings.password = new String(this.authPasswordField.getPassword());
		SipVariableRegistry.setFromUsername(settings.fromUsername);
		SipVariableRegistry.setToUsername(settings.toUsername);
		SipVariableRegistry.setAuthUsername(settings.userName);
		SipVariableRegistry.setAuthPassword(settings.password);
	}
}
