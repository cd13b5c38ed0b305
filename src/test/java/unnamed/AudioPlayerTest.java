/*
 * Checks AudioPlayer with a recording AudioOutput: queued chunks reach the device in order on the
 * playback thread, and a full queue gives way by dropping its oldest chunk.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AudioPlayerTest
{
	/**
	 * Records what is written; playback counts as open once open was called.
	 */
	static final class RecordingOutput extends AudioOutput
	{
		final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
		volatile boolean open;

		@Override
		public void close()
		{
			this.open = false;
		}

		@Override
		public void open()
		{
			this.open = true;
		}

		@Override
		public boolean isOpen()
		{
			return this.open;
		}

		@Override
		public byte[] read()
		{
			return null;
		}

		@Override
		public int available()
		{
			return this.open ? 0 : -1;
		}

		@Override
		public int write(final byte[] data, final int length)
		{
			this.written.add(data);
			return length;
		}
	}

	private static byte[] next(final RecordingOutput device) throws InterruptedException
	{
		return device.written.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void playsQueuedChunksInOrder() throws InterruptedException
	{
		final RecordingOutput device = new RecordingOutput();
		final AudioPlayer player = new AudioPlayer(device);
		final byte[][] chunks = {{1}, {2}, {3}};
		for (final byte[] chunk : chunks)
		{
			player.queue.offer(chunk);
		}

		player.ensureStarted();
		player.ensureStarted();

		for (final byte[] chunk : chunks)
		{
			assertArrayEquals(chunk, next(device));
		}
		assertTrue(device.open);
		assertNull(device.written.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void fullQueueDropsItsOldestChunk() throws InterruptedException
	{
		final RecordingOutput device = new RecordingOutput();
		final AudioPlayer player = new AudioPlayer(device);
		final int capacity = player.queue.remainingCapacity();
		final byte[][] chunks = new byte[capacity][];
		for (int i = 0; i < capacity; ++i)
		{
			chunks[i] = new byte[] {(byte) i};
			assertTrue(player.queue.offer(chunks[i]));
		}
		final byte[] newest = {-1};

		// As AudioStreamReceiver does: poll the oldest away until the newest fits.
		assertFalse(player.queue.offer(newest));
		assertSame(chunks[0], player.queue.poll());
		assertTrue(player.queue.offer(newest));
		player.ensureStarted();

		for (int i = 1; i < capacity; ++i)
		{
			assertSame(chunks[i], next(device));
		}
		assertSame(newest, next(device));
	}
}
