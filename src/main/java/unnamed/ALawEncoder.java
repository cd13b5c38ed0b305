/*
 * Converts little-endian 16-bit PCM to one A-law byte per sample, so the output is half the size;
 * an odd trailing byte is ignored. The counterpart of MuLawEncoder for calls that use PCMA.
 */
package unnamed;

/**
 * Encodes PCM16 to A-law (G.711 A-law, 8-bit).
 */
public final class ALawEncoder extends ProcessingTask
{
	private static final short[] A_LAW_SEGMENT_ENDS = {255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

	@Override
	public final byte[] process(final byte[] pcm16)
	{
		final byte[] alaw = new byte[pcm16.length / 2];
		int i = 0;

		for (int o = 0; o < alaw.length; ++o)
		{
			final short s = (short) (pcm16[i++] & 255 | pcm16[i++] << 8);
			// The sign goes into the top bit (set for positive values), then the even bits are
			// inverted.
			final int mask = s >= 0 ? 0xD5 : 0x55;
			final int magnitude = s >= 0 ? s : -s - 1;

			int seg = 8;
			for (int j = 0; j < 8; ++j)
			{
				if (magnitude <= A_LAW_SEGMENT_ENDS[j])
				{
					seg = j;
					break;
				}
			}

			final int code;
			if (seg >= 8)
			{
				code = 0x7F;
			}
			else
			{
				code = seg << 4 | (seg < 2 ? magnitude >> 4 : magnitude >> seg + 3) & 15;
			}
			alaw[o] = (byte) (code ^ mask);
		}

		return alaw;
	}
}
