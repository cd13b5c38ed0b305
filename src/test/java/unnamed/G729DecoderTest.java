/*
 * Checks G729Decoder on frames made by libjitsi's G.729 encoder from a tone: each 10-byte frame
 * gives 80 samples, a 20 ms payload 160, and the decoded tone keeps its loudness. A tone that
 * SpeechEncoder sends as G.729 decodes back to its frequency.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;
import org.junit.jupiter.api.Test;

class G729DecoderTest
{
	/**
	 * 20 ms of a 440 Hz tone, starting at sample first, as 16-bit little-endian PCM.
	 */
	private static byte[] tone(final int first)
	{
		return tone(first, 440);
	}

	private static byte[] tone(final int first, final int hertz)
	{
		final byte[] pcm = new byte[320];
		for (int i = 0; i < 160; ++i)
		{
			final short s = (short) (8000 * Math.sin(2 * Math.PI * hertz * (first + i) / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private static double rms(final byte[] pcm)
	{
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2)
		{
			final short s = (short) (pcm[i] & 255 | pcm[i + 1] << 8);
			sum += (double) s * s;
		}
		return Math.sqrt(sum / (pcm.length / 2));
	}

	@Test
	void decodesEachFrameToEightySamples() throws Exception
	{
		final JavaEncoder encoder = new JavaEncoder();
		encoder.setInputFormat(new AudioFormat(AudioFormat.LINEAR, 8000.0, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED));
		encoder.open();
		final G729Decoder decoder = new G729Decoder();
		byte[] decoded = null;

		for (int block = 0; block < 25; ++block)
		{
			// The encoder takes 160 bytes a call and fills its output after two frames.
			final Buffer in = new Buffer();
			in.setData(tone(160 * block));
			in.setLength(320);
			final Buffer out = new Buffer();
			int result;
			do
			{
				result = encoder.process(in, out);
			}
			while ((result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
			final byte[] payload = Arrays.copyOfRange((byte[]) out.getData(), out.getOffset(), out.getOffset() + out.getLength());
			assertEquals(20, payload.length);

			if (block == 0)
			{
				assertEquals(160, decoder.process(Arrays.copyOf(payload, 10)).length);
				// Ten bytes left: the second frame, then a 2-byte comfort noise frame that is skipped.
				decoded = decoder.process(Arrays.copyOfRange(payload, 10, 22));
				assertEquals(160, decoded.length);
			}
			else
			{
				decoded = decoder.process(payload);
				assertEquals(320, decoded.length);
			}
		}

		// Once the decoder has settled, the 8000-peak tone (RMS about 5657) comes out at a similar level.
		final double level = rms(decoded);
		assertTrue(level > 2500 && level < 10000, "decoded RMS " + level);
		assertEquals(0, decoder.process(new byte[2]).length);
	}

	@Test
	void speechEncoderToneDecodesBackToItsFrequency()
	{
		final SpeechEncoder encoder = new SpeechEncoder();
		final G729Decoder decoder = new G729Decoder();
		int crossings = 0;
		short last = 0;
		for (int block = 0; block < 50; ++block)
		{
			final byte[] payload = encoder.process(tone(160 * block, 1000));
			assertEquals(20, payload.length);
			final byte[] pcm = decoder.process(payload);
			// The second half of the second: the sign changes of a 1000 Hz tone, 1000 in 0.5 s.
			for (int i = 0; block >= 25 && i < pcm.length; i += 2)
			{
				final short s = (short) (pcm[i] & 255 | pcm[i + 1] << 8);
				if ((s < 0) != (last < 0))
					++crossings;
				last = s;
			}
		}
		assertTrue(crossings > 900 && crossings < 1100, crossings + " sign changes in 0.5 s");
	}
}
