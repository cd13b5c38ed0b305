/*
 * Wraps one Java Sound capture line and one playback line that share an 8 kHz, 16-bit, mono,
 * signed, little-endian format. open opens whichever line is not open yet and close releases
 * both. read hands out 320-byte capture blocks, and write and available feed and measure the
 * playback line. Capture access synchronizes on the instance, while playback access goes through
 * playbackLock, so writes are not held up by a read waiting for samples. A line that fails to open
 * is logged and left null, and the methods then return null, 0 or -1.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures audio from mic and plays PCM to speakers.
 */
public final class JavaSoundAudio extends AudioOutput
{
	private TargetDataLine captureLine;
	private AudioFormat format;
	private SourceDataLine playbackLine;

	/**
	 * Playback target line info.
	 */
	private DataLine.Info playbackInfo;

	/**
	 * Used to prevent multiple threads from writing to the playback line at the same time.
	 */
	private Object playbackLock;

	/**
	 * Capture target line info.
	 */
	private DataLine.Info captureInfo;

	public JavaSoundAudio()
	{
		// (Sample rate, bit length, number of channels, signed, little-endian encoding)
		this.format = new AudioFormat(8000.0F, 16, 1, true, false);
		this.captureInfo = new javax.sound.sampled.DataLine.Info(TargetDataLine.class, this.format);
		this.playbackInfo = new javax.sound.sampled.DataLine.Info(SourceDataLine.class, this.format);
		this.playbackLock = new Object();
	}

	@Override
	public final synchronized void close()
	{
		SipLogger.logInfo("close audio lines");
		if (this.captureLine != null)
		{
			this.captureLine.close();
			this.captureLine = null;
		}

		synchronized (this.playbackLock)
		{
			if (this.playbackLine != null)
			{
				// Draining first lets queued samples play out before the line is stopped and
				// closed.
				this.playbackLine.drain();
				this.playbackLine.stop();
				this.playbackLine.close();
				this.playbackLine = null;
			}
		}
	}

	@Override
	public final synchronized void open()
	{
		SipLogger.logInfo("Open audio path");
		if (this.captureLine == null)
		{
			// The field is assigned only after open and start succeed; a line obtained but not
			// started is closed in the catch.
			TargetDataLine tempCaptureLine = null;

			try
			{
				tempCaptureLine = (TargetDataLine) AudioSystem.getLine(this.captureInfo);
				tempCaptureLine.open(this.format);
				tempCaptureLine.start();
				this.captureLine = tempCaptureLine;
			}
			catch (LineUnavailableException | SecurityException | IllegalArgumentException e)
			{
				SipLogger.logSevere("The microphone could not be opened (" + this.format + "): " + e);
				if (tempCaptureLine != null)
				{
					tempCaptureLine.close();
				}
			}
		}

		synchronized (this.playbackLock)
		{
			if (this.playbackLine == null)
			{
				SourceDataLine tempPlaybackLine = null;

				try
				{
					tempPlaybackLine = (SourceDataLine) AudioSystem.getLine(this.playbackInfo);
					tempPlaybackLine.open(this.format);
					tempPlaybackLine.start();
					this.playbackLine = tempPlaybackLine;
				}
				catch (LineUnavailableException | SecurityException | IllegalArgumentException e)
				{
					SipLogger.logSevere("The speaker could not be opened (" + this.format + "): " + e);
					if (tempPlaybackLine != null)
					{
						tempPlaybackLine.close();
					}
				}
			}
		}
	}

	@Override
	public final synchronized boolean isOpen()
	{
		// Only the capture line is checked; playback may still be missing.
		return this.captureLine != null;
	}

	@Override
	public final synchronized byte[] read()
	{
		if (this.captureLine == null)
		{
			return null;
		}
		else
		{
			int available;
			// Polls every 2 ms until more than 320 bytes (20 ms at 8000 two-byte samples per
			// second) are buffered, holding the instance lock meanwhile; an interrupt returns
			// null.
			for (available = this.captureLine.available(); available <= 320; available = this.captureLine.available())
			{
				try
				{
					Thread.sleep(2L);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}

			if (available < 0)
			{
				return null;
			}
			else
			{
				// Exactly 320 bytes are read each time, and any surplus stays in the line for the
				// next call.
				available = 320;
				final byte[] buffer = new byte[available];
				this.captureLine.read(buffer, 0, available);
				return buffer;
			}
		}
	}

	@Override
	public final int available()
	{
		synchronized (this.playbackLock)
		{
			// Buffer size minus free space gives the bytes queued but not yet played, or -1 with
			// no line.
			return this.playbackLine == null ? -1 : this.playbackLine.getBufferSize() - this.playbackLine.available();
		}
	}

	@Override
	public final int write(final byte[] data, final int length)
	{
		synchronized (this.playbackLock)
		{
			// Returns the count the line accepted; with no line the data is dropped and 0 is
			// returned.
			return this.playbackLine == null ? 0 : this.playbackLine.write(data, 0, length);
		}
	}

}
