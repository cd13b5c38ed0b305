/*
 * Carries the checked algorithm and key length to a worker thread that calls the dialog's
 * runGeneration, so key generation stays off the event thread.
 */
package unnamed;

final class KeyGenThread extends Thread
{
	private String algorithm;
	private int keyLength;
	private GenerateListener listener;

	KeyGenThread (GenerateListener listener, String algorithm, int keyLength)
	{
		super ();
		this.listener = listener;
		this.algorithm = algorithm;
		this.keyLength = keyLength;
	}

	@Override
	public final void run ()
	{
		listener.dialog.runGeneration (algorithm, keyLength);
	}
}
