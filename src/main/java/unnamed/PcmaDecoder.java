/*
 * Expands G.711 A-law bytes to 16-bit signed little-endian PCM, two output bytes per input byte.
 * Each code is first XORed with 0x55 to undo the even-bit inversion, then decoded by the G.711
 * formula: segment 0 gives (step << 4) + 8, any other segment ((step << 4) + 264) << (segment - 1),
 * and a clear top bit makes the sample negative.
 */
package unnamed;

/**
 * Decodes A-law (G.711 a-law, 8-bit) to PCM16.
 */
public final class PcmaDecoder extends ProcessingTask
{
	private static final short[] SAMPLES = new short[256];

	static
	{
		for (int code = 0; code < 256; ++code)
		{
			final int a = code ^ 85;
			final int segment = (a & 112) >> 4;
			int magnitude = (a & 15) << 4;

			if (segment == 0)
			{
				magnitude += 8;
			}
			else
			{
				magnitude = magnitude + 264 << segment - 1;
			}

			// For example code 0xD5 (a = 0x80) gives +8 and code 0x2A (a = 0x7F) gives -32256.
			SAMPLES[code] = (short) ((a & 128) != 0 ? magnitude : -magnitude);
		}
	}

	@Override
	public final byte[] process(final byte[] alaw)
	{
		final byte[] pcm16 = new byte[alaw.length * 2];
		int o = 0;

		for (int i = 0; i < alaw.length; ++i)
		{
			final short s = SAMPLES[alaw[i] & 255];
			pcm16[o++] = (byte) s;
			pcm16[o++] = (byte) (s >> 8);
		}

		return pcm16;
	}
}
