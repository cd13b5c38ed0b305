package unnamed;

import java.awt.image.BufferedImage;

/**
 * A decoder: it turns the raw bytes of a single video frame into a picture.
 *
 * <p>{@code decode} may return {@code null} if a picture is not ready yet (for example, while
 * the decoder waits for codec parameters) or cannot be decoded. {@code close} releases the
 * resources.
 */
public interface FrameDecoder
{
	BufferedImage decode(byte[] frame);

	void close();
}
