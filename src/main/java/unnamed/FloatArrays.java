/*
 * Two helpers for float arrays: one returns a copy without the first shift entries, the other
 * fills a target from index 11 onward.
 */
package unnamed;

/**
 * Various utilities to work with float arrays.
 */
public final class FloatArrays
{
	public static float[] copyFrom(final float[] source, final int shift)
	{
		final float[] result = new float[source.length - shift];

		for (int i = shift; i < source.length; ++i)
		{
			result[i - shift] = source[i];
		}

		return result;
	}

	public static void copyIntoTail(final float[] target, final float[] source)
	{
		// source must hold at least target.length − 11 entries; indices 0–10 of target are left
		// untouched.
		for (int i = 11; i < target.length; ++i)
		{
			target[i] = source[i - 11];
		}
	}

}
