/*
 * Computes an inverse MDCT. The method reads N/2 coefficients starting at inPos and writes N
 * samples starting at outPos. Mirrored pairs of input values are rotated into N/4 complex pairs by
 * the twiddle table. These go through a quarter-length Fft, are rotated again by the same table,
 * and are unfolded into the four output quarters. The work and tmp buffers belong to the instance,
 * so two threads calling imdct on one Mdct would overwrite each other's values.
 */
package unnamed;

final class Mdct implements Transform
{
	final int length, halfLength, quarterLength, eighthLength;

	final float[][] twiddle;

	final Fft fft;

	final float[][] work;

	final float[] tmp;

	/**
	 * A MDCT instance of a particular length.
	 *
	 * @param sampleCount number of frame samples
     */
	Mdct(int sampleCount) throws StreamException
	{
		this.length = sampleCount;
		this.halfLength = sampleCount >> 1;
		this.quarterLength = sampleCount >> 2;
		this.eighthLength = sampleCount >> 3;
		// Only these four lengths are accepted, and any other count throws.
		twiddle = switch (sampleCount)
		{
			case 1920 -> twiddle1920;
			case 2048 -> twiddle2048;
			case 240 -> twiddle240;
			case 256 -> twiddle256;
			default -> throw new StreamException("unsupported MDCT length: " + sampleCount);
		};
		// For example, N = 256 gives a 64-point transform on 64 work pairs.
		fft = new Fft(quarterLength);
		work = new float[quarterLength][2];
		tmp = new float[2];
	}

	final void imdct(float[] input, int inPos, float[] out, int outPos)
	{
		// pre-rotate
		for (int i = 0; i < quarterLength; i++)
		{
			// Each pair mixes input[2i] with the mirrored input[N/2-1-2i]; for N = 256, i = 0
			// pairs inPos+0 with inPos+127.
			work[i][1] = input[inPos + 2 * i] * twiddle[i][0] + input[inPos + halfLength - 1 - 2 * i] * twiddle[i][1];
			work[i][0] = input[inPos + halfLength - 1 - 2 * i] * twiddle[i][0] - input[inPos + 2 * i] * twiddle[i][1];
		}

		// FFT of the rotated values
		fft.transform(work, false);

		// post-rotate
		for (int i = 0; i < quarterLength; i++)
		{
			// The old values are copied first because each new component uses both old ones, so
			// without the copy the second assignment would read the already-overwritten
			// work[i][1].
			this.tmp[0] = work[i][0];
			this.tmp[1] = work[i][1];
			this.work[i][1] = (this.tmp[1]) * twiddle[i][0] + (this.tmp[0]) * twiddle[i][1];
			this.work[i][0] = (this.tmp[0]) * twiddle[i][0] - (this.tmp[1]) * twiddle[i][1];
		}

		// de-interleave the results into the output, with the signs of each quarter
		for (int i = 0; i < eighthLength; i += 2)
		{
			// Each step writes 16 samples, four in each quarter, and i runs over eighthLength/2
			// steps; N = 240 gives 15 steps × 16 = 240 samples.
			out[outPos + 2 * i] = work[eighthLength + i][1];
			out[outPos + 2 + 2 * i] = work[eighthLength + 1 + i][1];
			out[outPos + 1 + 2 * i] = -work[eighthLength - 1 - i][0];
			out[outPos + 3 + 2 * i] = -work[eighthLength - 2 - i][0];
			out[outPos + quarterLength + 2 * i] = work[i][0];
			out[outPos + quarterLength + 2 + 2 * i] = work[i + 1][0];
			out[outPos + quarterLength + 1 + 2 * i] = -work[quarterLength - 1 - i][1];
			out[outPos + quarterLength + 3 + 2 * i] = -work[quarterLength - 2 - i][1];
			out[outPos + halfLength + 2 * i] = work[eighthLength + i][0];
			out[outPos + halfLength + 2 + 2 * i] = work[eighthLength + 1 + i][0];
			out[outPos + halfLength + 1 + 2 * i] = -work[eighthLength - 1 - i][1];
			out[outPos + halfLength + 3 + 2 * i] = -work[eighthLength - 2 - i][1];
			out[outPos + halfLength + quarterLength + 2 * i] = -work[i][1];
			out[outPos + halfLength + quarterLength + 2 + 2 * i] = -work[i + 1][1];
			out[outPos + halfLength + quarterLength + 1 + 2 * i] = work[quarterLength - 1 - i][0];
			out[outPos + halfLength + quarterLength + 3 + 2 * i] = work[quarterLength - 2 - i][0];
		}
	}

}
