/*
 * Lays out the run-parameter row: a back button, fields for calls per second, max concurrent calls
 * and total calls, and a run button. Each field is filled from SipVariableRegistry, after first
 * writing a default under its key if the key is absent, and the parsed value is copied into the
 * Settings singleton. ScenarioPanel attaches the listeners that later write edits back to both
 * places.
 */
package unnamed;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

/**
 * Control panel that allows user to specify test parameters.
 */
public final class CallControlPanel extends JPanel {

	public JTextField callsPerSecField;

	public JTextField maxConcurrentField;

	JLabel totalCallsLabel, callsPerSecLabel, maxConcurrentLabel;

	JTextField totalCallsField;

	JButton runButton;

	JButton backButton;

	/**
	 * Create a new CallControlPanel.
	 */
	public CallControlPanel() {
		// Initialize panel layout
		MigLayout l = new MigLayout("fillx, ins 0", "[]push[]0[]push[]0[]push[]0[]push[]", "[]");
		this.setLayout(l);
		// Configure buttons and fields
		this.backButton = new JButton("Back");
		this.add(this.backButton);
		this.callsPerSecLabel = new JLabel("Calls/sec:");
		this.add(this.callsPerSecLabel, "right");
		this.callsPerSecField = new JTextField(4);

		// The default is stored before the lookups below, so they never see null; a fresh registry
		// gives one call per second.
		if (SipVariableRegistry.lookupVariable("callsPerSec") == null) {
			SipVariableRegistry.putVariable("callsPerSec", "1");
		}

		this.callsPerSecField.setText(SipVariableRegistry.lookupVariable("callsPerSec"));
		// Parsed as a float so fractional rates such as 0.2 work; a stored value that is not
		// numeric makes the constructor throw NumberFormatException.
		Settings.getInstance().callsPerSecond = Float.parseFloat(SipVariableRegistry.lookupVariable("callsPerSec"));

		this.callsPerSecField.setToolTipText("Calls per second (decimals allowed, e.g. 2.5 or 0.2)");
		this.callsPerSecField.setAutoscrolls(false);
		this.callsPerSecField.setInputVerifier(new FloatInputVerifier());

		this.add(this.callsPerSecField, "left");

		this.maxConcurrentLabel = new JLabel("Max Concurrent:");
		this.add(this.maxConcurrentLabel, "right");
		this.maxConcurrentField = new JTextField(4);
		this.maxConcurrentField.setToolTipText("Max concurrent calls allowed (0 for unlimited)");
		this.maxConcurrentField.setInputVerifier(new NumberInputVerifier());

		// Defaults to "0", which the tooltip describes as unlimited.
		if (SipVariableRegistry.lookupVariable("maxConcurrCalls") == null) {
			SipVariableRegistry.putVariable("maxConcurrCalls", "0");
		}

		this.maxConcurrentField.setText(SipVariableRegistry.lookupVariable("maxConcurrCalls"));
		// Parsed as an int, so a stored value such as "2.5" throws here, unlike the
		// calls-per-second field.
		Settings.getInstance().maxConcurrent = Integer.parseInt(SipVariableRegistry.lookupVariable("maxConcurrCalls"));

		this.add(this.maxConcurrentField, "left");
		this.totalCallsLabel = new JLabel("Total Calls:");
		this.add(this.totalCallsLabel, "right");
		this.totalCallsField = new JTextField(5);
		this.totalCallsField.setToolTipText("Total number of calls (0 for infinite)");
		this.totalCallsField.setInputVerifier(new NumberInputVerifier());

		// Defaults to 100 total calls when the key is absent; the tooltip calls 0 infinite.
		if (SipVariableRegistry.lookupVariable("totalCalls") == null) {
			SipVariableRegistry.putVariable("totalCalls", "100");
		}

		this.totalCallsField.setText(SipVariableRegistry.lookupVariable("totalCalls"));
		Settings.getInstance().totalCalls = Integer.parseInt(SipVariableRegistry.lookupVariable("totalCalls"));

		this.add(this.totalCallsField, "left");
		// Run button
		this.runButton = ButtonStyler.primaryButton(new JButton("Run"));
		this.add(this.runButton, "right");
	}
}
