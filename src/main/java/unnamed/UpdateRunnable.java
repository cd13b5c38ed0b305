/*
 * Deferred task that runs updateContentLength on the event thread after the current document
 * change has finished.
 */
package unnamed;

final class UpdateRunnable implements Runnable
{
	private SdpCalculatorDialog calculator;

	UpdateRunnable (SdpCalculatorDialog dialog)
	{
		calculator = dialog;
	}

	@Override
	public final void run ()
	{
		calculator.updateContentLength ();
	}
}
