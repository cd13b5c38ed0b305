/*
 * One step of a media pipeline that turns a block of bytes into another block, such as an encoder
 * or a decoder. An implementation may keep state from call to call, so one instance serves one
 * stream and is called from one thread at a time.
 */
package unnamed;

/**
 * Turns one block of media bytes into another.
 */
public abstract class ProcessingTask
{
	/**
	 * Returns the processed bytes, possibly an empty array when no output is ready yet.
	 */
	public abstract byte[] process(byte[] input);
}
