/*
 * Buffers incoming PCM bytes until takeFrame yields a 320-byte frame, then splits it into two
 * 160-byte halves and runs each through libjitsi's G.729 encoder, which turns each half into one
 * 10-byte frame. The encoder state carries over from half to half and from frame to frame, so the
 * halves must be encoded in order. The two results are joined into 20 bytes, or an empty array is
 * returned while no full frame is buffered.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;

/**
 * Encodes 320-byte PCM frames as two coded halves of 10 bytes each.
 */
public final class SpeechEncoder extends ProcessingTask
{
	private final JavaEncoder frameState;

	private PcmFrameBuffer frameCoder;

	public SpeechEncoder()
	{
		this.frameState = new JavaEncoder();
		this.frameState.setInputFormat(new AudioFormat(AudioFormat.LINEAR, 8000.0, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED));
		// A packet time of 10 ms makes the encoder give each half as its own frame at the output's start.
		this.frameState.setAdvancedAttributes(Collections.singletonMap("ptime", "10"));
		try
		{
			this.frameState.open();
		}
		catch (final ResourceUnavailableException e)
		{
			// The Java encoder only allocates its state when opened, so this does not happen in
			// practice.
			throw new IllegalStateException("The G.729 encoder could not be opened: " + e.getMessage(), e);
		}

		this.frameCoder = new PcmFrameBuffer();
	}

	@Override
	public final byte[] process(final byte[] inputChunk)
	{
		byte[] result;
		this.frameCoder.append(inputChunk);
		byte[] frame;
		// A null frame means more input is needed, and the caller gets a zero-length array rather
		// than null.
		if ((frame = this.frameCoder.takeFrame()) == null)
		{
			result = new byte[0];
		}
		else
		{
			final byte[] upper = new byte[160];
			final byte[] lower = new byte[160];
			// Bytes 0–159 form the upper half and bytes 160–319 the lower half.
			for (int i = 0; i < 160; ++i)
			{
				upper[i] = frame[i];
				lower[i] = frame[i + 160];
			}

			// Upper is encoded before lower because both calls update the shared encoder state.
			final byte[] upperCode = this.encodeHalf(upper);
			final byte[] lowerCode = this.encodeHalf(lower);
			if (upperCode.length == lowerCode.length)
			{
				final byte[] mergedCode = new byte[upperCode.length + lowerCode.length];
				for (int i = 0; i < upperCode.length; ++i)
				{
					mergedCode[i] = upperCode[i];
					mergedCode[i + upperCode.length] = lowerCode[i];
				}

				result = mergedCode;
			}
			else
			{
				throw new RuntimeException("The two frames are not equal in size!");
			}
		}

		return result;
	}

	private byte[] encodeHalf(final byte[] pcmBytes)
	{
		final Buffer input = new Buffer();
		input.setData(pcmBytes);
		input.setOffset(0);
		input.setLength(pcmBytes.length);
		final Buffer output = new Buffer();
		output.setData(new byte[10]);
		this.frameState.process(input, output);
		return Arrays.copyOfRange((byte[]) output.getData(), output.getOffset(), output.getOffset() + output.getLength());
	}
}
