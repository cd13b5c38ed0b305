/*
 * Builds a modal dialog for the remote RTP address, port and packet group size. The address and
 * port fields are filled from SipVariableRegistry when it holds a value. OK hands the fields to
 * RtpSaveListener, which stores them in the registry and in Settings; Close and the window close
 * button only dispose the dialog. The fields are package-visible so the listener can read them.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class RemoteRtpDialog extends JDialog
{
	private JButton closeButton;
	JTextField groupPacketsField;
	private JButton okButton;
	JTextField remoteAddressField;
	JTextField remotePortField;

	public RemoteRtpDialog (MainFrame parent)
	{
		super (parent, true);
		setTitle ("Remote RTP port...");
		setMinimumSize (new Dimension (220, 130));
		setResizable (false);
		getContentPane ().setLayout (new MigLayout ("", "[left] [grow]", ""));
		{
			getContentPane ().add (new JLabel ("Remote RTP Address:"));
		}
		remoteAddressField = new JTextField (20);
		if (SipVariableRegistry.lookupVariable ("RTP_Remote_Address") != null)
		{
			remoteAddressField.setText (SipVariableRegistry.lookupVariable ("RTP_Remote_Address"));
		}
		// Swing asks AddressVerifier before letting focus leave the address field.
		remoteAddressField.setInputVerifier (new AddressVerifier ());
		getContentPane ().add (remoteAddressField, "grow, wrap");
		{
			getContentPane ().add (new JLabel ("Remote RTP Port:"));
		}
		// 6000 stays only when the registry holds no stored port; it equals the remoteRtpPort
		// default in Settings.
		remotePortField = new JTextField ("6000");
		if (SipVariableRegistry.lookupVariable ("RTP_Remote_Port") != null)
		{
			remotePortField.setText (SipVariableRegistry.lookupVariable ("RTP_Remote_Port"));
		}
		getContentPane ().add (remotePortField, "grow,wrap");
		{
			getContentPane ().add (new JLabel ("Group RTP packets:"));
		}
		groupPacketsField = new JTextField (SipVariableRegistry.lookupVariable ("numRTPPackets"));
		// Replaces the registry value passed to the constructor, so the field always opens showing
		// 1.
		groupPacketsField.setText ("1");
		getContentPane ().add (groupPacketsField, "grow,wrap");
		okButton = new JButton ("OK");
		getContentPane ().add (okButton, "align center, gaptop 10");
		okButton.addActionListener (new RtpSaveListener (this));
		closeButton = new JButton ("Close");
		getContentPane ().add (closeButton, "align center");
		closeButton.addActionListener (new RtpCloseListener (this));
		setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
		pack ();
	}
}
