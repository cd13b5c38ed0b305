/*
 * Base of an audio device that captures and plays the 8 kHz, 16-bit, mono, signed, little-endian
 * PCM the media classes use. open opens the device and close releases it; read (from AudioSource)
 * returns one captured block; write plays bytes and available tells how many written bytes still
 * wait to be played.
 */
package unnamed;

/**
 * An audio device: PCM capture through read and PCM playback through write.
 */
public abstract class AudioOutput implements AudioSource
{
	/**
	 * Releases the device; queued playback may drain first.
	 */
	public abstract void close();

	/**
	 * Opens whatever part of the device is not open yet.
	 */
	public abstract void open();

	/**
	 * Tells whether the device can capture.
	 */
	public abstract boolean isOpen();

	/**
	 * Returns one block of captured PCM, or null when nothing can be captured.
	 */
	@Override
	public abstract byte[] read();

	/**
	 * Returns the count of written bytes not yet played, or -1 when playback is not open.
	 */
	public abstract int available();

	/**
	 * Plays the first length bytes of data and returns how many were accepted.
	 */
	public abstract int write(byte[] data, int length);
}
