/*
 * Decodes G.729 payloads to 16-bit signed little-endian PCM at 8 kHz through libjitsi's G.729
 * decoder. A payload holds any number of 10-byte frames, and each frame gives 80 samples (160
 * bytes). Trailing bytes that do not fill a frame, such as a 2-byte Annex B comfort-noise frame,
 * are ignored, so a payload without a whole frame gives an empty array. The decoder keeps its
 * state from payload to payload, so one instance serves one stream.
 */
package unnamed;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;

/**
 * Decodes G.729 (RTP payload type 18) to PCM16.
 */
public final class G729Decoder extends ProcessingTask
{
	private static final int FRAME_BYTES = 10;
	private static final int PCM_BYTES_PER_FRAME = 160;

	private final JavaDecoder codec;
	private final Buffer input;
	private final Buffer output;

	public G729Decoder()
	{
		this.codec = new JavaDecoder();
		this.codec.setInputFormat(new AudioFormat(AudioFormat.G729_RTP, 8000.0, Format.NOT_SPECIFIED, 1));

		try
		{
			this.codec.open();
		}
		catch (final ResourceUnavailableException e)
		{
			// The Java decoder only allocates its state when opened, so this does not happen in
			// practice.
			throw new IllegalStateException("The G.729 decoder could not be opened: " + e.getMessage(), e);
		}

		this.input = new Buffer();
		this.output = new Buffer();
	}

	@Override
	public final byte[] process(final byte[] payload)
	{
		final int frames = payload.length / FRAME_BYTES;

		if (frames == 0)
		{
			return new byte[0];
		}

		this.input.setData(payload);
		this.input.setOffset(0);
		this.input.setLength(frames * FRAME_BYTES);
		this.input.setFlags(0);
		this.output.setData(new byte[frames * PCM_BYTES_PER_FRAME]);
		this.output.setOffset(0);
		this.output.setLength(0);

		// All whole frames are decoded in one call.
		if ((this.codec.process(this.input, this.output) & PlugIn.BUFFER_PROCESSED_FAILED) != 0)
		{
			return new byte[0];
		}

		final int offset = this.output.getOffset();
		return Arrays.copyOfRange((byte[]) this.output.getData(), offset, offset + this.output.getLength());
	}
}
