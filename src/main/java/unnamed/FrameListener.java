package unnamed;

import java.awt.image.BufferedImage;

/**
 * Receiver of the decoded pictures: {@code caption} holds the call details, including the number
 * of successfully decoded pictures, for example "Call #1 ..., 1504 pictures decoded".
 */
public interface FrameListener
{
	void onFrame(BufferedImage image, String caption);
}
