/*
 * Disposes the remote RTP dialog without saving, so edits in its fields are dropped.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RtpCloseListener implements ActionListener
{
	private RemoteRtpDialog dialog;

	RtpCloseListener (RemoteRtpDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed (ActionEvent e)
	{
		dialog.dispose ();
	}
}
