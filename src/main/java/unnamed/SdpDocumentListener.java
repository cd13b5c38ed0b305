/*
 * Sends inserts and removals in the SDP text area to scheduleUpdate; the rewrite is deferred
 * because a Swing document cannot be changed from inside its own listener, and attribute changes
 * are ignored.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SdpDocumentListener implements DocumentListener
{
	private SdpCalculatorDialog calculator;

	SdpDocumentListener (SdpCalculatorDialog calculator)
	{
		this.calculator = calculator;
	}

	@Override
	public final void insertUpdate (DocumentEvent e)
	{
		calculator.scheduleUpdate ();
	}

	@Override
	public final void removeUpdate (DocumentEvent e)
	{
		calculator.scheduleUpdate ();
	}

	@Override
	public final void changedUpdate (DocumentEvent e)
	{
	}
}
