/*
 * Turns encoder indices into bytes in two steps. packIndices writes two header words and then each
 * index as a run of 127/129 markers. packBits reads the 80 markers after the header back into
 * bits, most significant first.
 */
package unnamed;

/**
 * Bitwise packer for quantization indices to form 80-bit encoded frames.
 */
public final class FrameBitPacker
{
	/**
	 * Packs quantization indices into the bit stream buffer.
	 */
	public static void packIndices(final int[] indices, final short[] outBits)
	{
		int position = 0;
		position++;
		outBits[0] = 0x6B21; // 27425 dec
		position++;
		outBits[1] = 0x50;   // 80 dec
		for (short i = 0; i < 11; i++)
		{
			// Each index takes paramBits[i] slots starting at position, which begins at 2, just
			// after the header.
			writeBits(indices[i], CodebookTables.paramBits[i], outBits, position);
			position += CodebookTables.paramBits[i];
		}
	}

	/**
	 * Converts the 80 bits that follow the two header words into a 10-byte array.
	 */
	public static byte[] packBits(final short[] bits)
	{
		final byte[] packed = new byte[10];
		int i;
		int temp;

		for (i = 0; i < 80; ++i)
		{
			if (bits[i + 2] == 129)
			{
				// Bit i lands in byte i / 8 at position 7 − i % 8; for example, i = 10 sets 0x20
				// in byte 1.
				temp = packed[i / 8] | 1 << 7 - i % 8;
				packed[i / 8] = (byte) (255 & temp);
			}
		}

		return packed;
	}

	/**
	 * Writes a number to the bitBuffer as bits (0 or 1 represented by 127 or 129).
	 */
	private static void writeBits(int value, final int bitCount, final short[] bitBuffer, final int offset)
	{
		// Fills from the last slot backwards, so the most significant bit comes first: 5 in 3 bits
		// gives 129, 127, 129.
		int bitPos = offset + bitCount;
		for (short bitValue = 0; bitValue < bitCount; ++bitValue)
		{
			if ((short) (value & 1) == 0)
			{
				bitBuffer[--bitPos] = (short) 127;
			}
			else
			{
				bitBuffer[--bitPos] = (short) 129;
			}
			value >>= 1;
		}
	}
}
