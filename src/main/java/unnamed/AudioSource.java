/*
 * Supplies one block of PCM bytes for each read call.
 */
package unnamed;

/**
 * Provides PCM frames for encoding.
 */
public interface AudioSource
{
	byte[] read();
}
