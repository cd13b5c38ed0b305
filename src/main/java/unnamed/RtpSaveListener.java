/*
 * Saves the remote RTP dialog: each field's text goes to SipVariableRegistry and its parsed value
 * to the shared Settings instance, then the dialog is disposed. An address that cannot be resolved
 * is logged and sets remoteRtpAddress to null; the statements after the catch then store the port
 * and group size even in that case.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class RtpSaveListener implements ActionListener
{
	private RemoteRtpDialog dialog;

	RtpSaveListener (RemoteRtpDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed (ActionEvent e)
	{
		try
		{
			Integer.parseInt (dialog.remotePortField.getText ());
			if (!dialog.groupPacketsField.getText ().isEmpty ())
				Integer.parseInt (dialog.groupPacketsField.getText ());
		}
		catch (NumberFormatException exception)
		{
			SipLogger.logException (exception);
			return;
		}
		SipVariableRegistry.putVariable ("RTP_Remote_Address", dialog.remoteAddressField.getText ());
		try
		{
			// getByName accepts a host name or a literal address; UnknownHostException skips the
			// rest of the try block.
			Settings.getInstance ().remoteRtpAddress = InetAddress.getByName (dialog.remoteAddressField.getText ());
			SipVariableRegistry.putVariable ("RTP_Remote_Port", dialog.remotePortField.getText ());
			Settings.getInstance ().remoteRtpPort = Integer.parseInt (dialog.remotePortField.getText ());
			// An empty group field stores 1 in both places, and text such as "3" stores 3.
			if (dialog.groupPacketsField.getText ().isEmpty ())
			{
				SipVariableRegistry.putVariable ("numRTPPackets", "1");
				Settings.getInstance ().rtpGroupSize = 1;
			}
			else
			{
				SipVariableRegistry.putVariable ("numRTPPackets", dialog.groupPacketsField.getText ());
				Settings.getInstance ().rtpGroupSize = Integer.parseInt (dialog.groupPacketsField.getText ());
			}
		}
		catch (UnknownHostException exception)
		{
			SipLogger.logException (exception);
			Settings.getInstance ().remoteRtpAddress = null;
		}
		SipVariableRegistry.putVariable ("RTP_Remote_Port", dialog.remotePortField.getText ());
		// Non-numeric port or group text was rejected above before anything was stored, so the
		// dialog stays open and these calls parse successfully.
		Settings.getInstance ().remoteRtpPort = Integer.parseInt (dialog.remotePortField.getText ());
		if (dialog.groupPacketsField.getText ().isEmpty ())
		{
			SipVariableRegistry.putVariable ("numRTPPackets", "1");
			Settings.getInstance ().rtpGroupSize = 1;
		}
		else
		{
			SipVariableRegistry.putVariable ("numRTPPackets", dialog.groupPacketsField.getText ());
			Settings.getInstance ().rtpGroupSize = Integer.parseInt (dialog.groupPacketsField.getText ());
		}
		dialog.dispose ();
	}
}
