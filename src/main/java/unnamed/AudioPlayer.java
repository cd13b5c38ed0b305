/*
 * Plays decoded PCM chunks on an AudioOutput. Producers offer chunks to the bounded queue, dropping
 * its oldest chunk themselves while it is full, and then call ensureStarted. That starts a daemon
 * thread, unless one runs already, which opens the device's playback if needed and writes the
 * queued chunks to it in order; the device's write blocks while its buffer is full, which paces the
 * thread. Once the queue has stayed empty for a second the thread stops by itself, and the next
 * ensureStarted starts a new one.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues PCM chunks and writes them to an audio device on a playback thread.
 */
public final class AudioPlayer
{
	/**
	 * 16 chunks of 20 ms each: about a third of a second of audio may wait here.
	 */
	private static final int CAPACITY = 16;
	private static final long IDLE_MILLIS = 1000L;

	/**
	 * Chunks waiting to be played, oldest first. offer fails while it is full.
	 */
	public final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(CAPACITY);

	private final AudioOutput device;

	/**
	 * The running playback thread, or null; guarded by this.
	 */
	private Thread player;

	public AudioPlayer(final AudioOutput device)
	{
		this.device = device;
	}

	public final synchronized void ensureStarted()
	{
		if (this.player == null)
		{
			this.player = new Thread(this::play, "audio-playback");
			this.player.setDaemon(true);
			this.player.start();
		}
	}

	private void play()
	{
		try
		{
			// available is -1 while the device has no playback open.
			if (this.device.available() < 0)
			{
				this.device.open();
			}

			while (true)
			{
				final byte[] chunk = this.queue.poll(IDLE_MILLIS, TimeUnit.MILLISECONDS);

				if (chunk != null)
				{
					this.device.write(chunk, chunk.length);
				}
				else
				{
					// Checked under the lock that ensureStarted takes, so a chunk offered now is
					// either seen here or finds no thread and starts a new one.
					synchronized (this)
					{
						if (this.queue.isEmpty())
						{
							this.player = null;
							return;
						}
					}
				}
			}
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (final RuntimeException e)
		{
			SipLogger.logException(e);
		}
		finally
		{
			synchronized (this)
			{
				if (this.player == Thread.currentThread())
				{
					this.player = null;
				}
			}
		}
	}
}
