/*
 * Expands G.711 μ-law bytes to 16-bit signed little-endian PCM, two output bytes per input byte.
 * Each code is decoded by the G.711 formula: the complemented code gives a sign, a 3-bit segment
 * and a 4-bit step, and the magnitude is ((step << 3) + 132 << segment) - 132.
 */
package unnamed;

/**
 * Decodes μ-law (G.711 u-law, 8-bit) to PCM16.
 */
public final class PcmuDecoder extends ProcessingTask
{
	private static final short[] SAMPLES = new short[256];

	static
	{
		for (int code = 0; code < 256; ++code)
		{
			final int u = ~code & 255;
			final int magnitude = ((u & 15) << 3) + 132 << ((u & 112) >> 4);
			// For example code 255 (u = 0) gives 132 - 132 = 0, and code 0 gives -32124.
			SAMPLES[code] = (short) ((u & 128) != 0 ? 132 - magnitude : magnitude - 132);
		}
	}

	@Override
	public final byte[] process(final byte[] ulaw)
	{
		final byte[] pcm16 = new byte[ulaw.length * 2];
		int o = 0;

		for (int i = 0; i < ulaw.length; ++i)
		{
			final short s = SAMPLES[ulaw[i] & 255];
			pcm16[o++] = (byte) s;
			pcm16[o++] = (byte) (s >> 8);
		}

		return pcm16;
	}
}
