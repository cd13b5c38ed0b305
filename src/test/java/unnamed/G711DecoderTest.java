/*
 * Checks PcmuDecoder and PcmaDecoder on all 256 codes against the JDK's own G.711 conversion to
 * 16-bit signed little-endian PCM.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class G711DecoderTest
{
	private static void assertMatchesJdk(final AudioFormat.Encoding encoding, final ProcessingTask decoder) throws IOException
	{
		final byte[] codes = new byte[256];
		for (int i = 0; i < codes.length; ++i)
		{
			codes[i] = (byte) i;
		}

		final AudioFormat g711 = new AudioFormat(encoding, 8000.0F, 8, 1, 1, 8000.0F, false);
		final AudioFormat pcm = new AudioFormat(8000.0F, 16, 1, true, false);
		final AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(codes), g711, codes.length);
		final byte[] expected = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();

		assertArrayEquals(expected, decoder.process(codes));
	}

	@Test
	void pcmuMatchesJdkConversion() throws IOException
	{
		assertMatchesJdk(AudioFormat.Encoding.ULAW, new PcmuDecoder());
	}

	@Test
	void pcmaMatchesJdkConversion() throws IOException
	{
		assertMatchesJdk(AudioFormat.Encoding.ALAW, new PcmaDecoder());
	}
}
