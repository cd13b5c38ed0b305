/*
 * Converts little-endian 16-bit PCM to one μ-law byte per sample, so the output is half the size;
 * an odd trailing byte is ignored.
 */
package unnamed;

/**
 * Encodes PCM16 to μ-law (G.711 u-law, 8-bit).
 */
public final class MuLawEncoder extends ProcessingTask
{
	private static final short[] MU_LAW_SEGMENT_ENDS = {255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

	@Override
	public final byte[] process(final byte[] pcm16)
	{
		final byte[] ulaw = new byte[pcm16.length / 2];
		int i = 0;

		for (int o = 0; o < ulaw.length; ++o)
		{
			final short s = (short) (pcm16[i++] & 255 | pcm16[i++] << 8);
			final int swapped;
			final int mask;

			if (s < 0)
			{
				// The magnitude is biased by 132. For example, s = 0 gives 132 and segment 0, then
				// code 132 >> 3 & 15 = 0, and 0 ^ 255 = 255.
				swapped = 132 - s;
				mask = 127;
			}
			else
			{
				swapped = s + 132;
				mask = 255;
			}

			int seg = 8;
			for (int j = 0; j < 8; ++j)
			{
				if (swapped <= MU_LAW_SEGMENT_ENDS[j])
				{
					seg = j;
					break;
				}
			}

			// Segment 8 means the biased value passed 32767 (s = −32768 gives 32900), so the code
			// is clipped to 127.
			final int code = seg >= 8 ? 127 : seg << 4 | swapped >> seg + 3 & 15;
			ulaw[o] = (byte) (code ^ mask);
		}

		return ulaw;
	}
}
