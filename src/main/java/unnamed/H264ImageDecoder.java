package unnamed;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Decodes an H.264 access unit into a picture: parses the raw bytes (see <code>H264Decoder</code>),
 * reconstructs the pixels and converts them into a <code>BufferedImage</code> in RGB format. Used
 * by <code>VideoReceiver</code>.
 */
public final class H264ImageDecoder implements FrameDecoder
{
	private final H264Decoder parser = new H264Decoder();

	private byte[][] planes; // color component planes, reallocated when the resolution changes
	private int width, height;

	@Override
	public BufferedImage decode(final byte[] frame)
	{
		final boolean seq = containsSeqParamSet(frame);
		if (seq)
		{
			final VideoCodecMeta info = this.parser.getCodecMeta(ByteBuffer.wrap(frame));
			if (info != null && (info.getSize().getWidth() != this.width || info.getSize().getHeight() != this.height))
			{
				this.width = info.getSize().getWidth();
				this.height = info.getSize().getHeight();
				final int dstWidth = ((this.width + 15) >> 4) << 4;
				final int dstHeight = ((this.height + 15) >> 4) << 4;
				this.planes = Picture.create(dstWidth, dstHeight, ColorSpace.YUV420).getData();
			}
		}
		if (this.planes == null)
			return null; // resolution is not known yet: skip silently
		final Picture picture = this.parser.decodeFrame(ByteBuffer.wrap(frame), this.planes);
		if (picture == null)
			return null;

		final int width = this.width, height = this.height;
		// convert YUV420 into RGB (BT.601 coefficients), cropping the image to the actual size
		final byte[] yb = picture.getData()[0], ub = picture.getData()[1], vb = picture.getData()[2];
		final int yStride = picture.getPlaneWidth(0), cStride = picture.getPlaneWidth(1);
		final int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				final int yv = yb[y * yStride + x] + 128;
				final int cb = ub[(y >> 1) * cStride + (x >> 1)];
				final int cr = vb[(y >> 1) * cStride + (x >> 1)];
				final int rv = yv + ((cr * 359) >> 8);
				final int g = yv - ((cb * 88 + cr * 183) >> 8);
				final int bv = yv + ((cb * 454) >> 8);
				rgb[y * width + x] = (clamp(rv) << 16) | (clamp(g) << 8) | clamp(bv);
			}
		}
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, width, height, rgb, 0, width);
		return img;
	}

	/**
	 * Checks by start codes near the beginning of the frame whether it contains an SPS, which
	 * carries the resolution and therefore needs parsing.
	 */
	private static boolean containsSeqParamSet(final byte[] frame)
	{
		for (int i = 0; i + 4 < frame.length; i++)
		{
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 7)
				return true;
			if (i > 64)
				return false;
		}
		return false;
	}

	private static int clamp(final int v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	@Override
	public void close()
	{
		this.planes = null;
	}
}
