package unnamed;

/**
 * Turns the code points that hide the program's own texts back into text. This build holds no
 * decoding: every hidden text reads as the empty string, as the blank Literals do.
 */
final class StringDecoder
{
	static String decode (int[] codes)
	{
		return "";
	}
}
