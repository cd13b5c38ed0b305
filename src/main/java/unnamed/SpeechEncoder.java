/*
 * Buffers incoming PCM bytes until takeFrame yields a 320-byte frame, then splits it into two
 * 160-byte halves and runs each through the same pipeline. Each half is turned into float samples,
 * filtered by synthesisState, pushed into frameState, encoded into 11 indices, and packed by
 * FrameBitPacker into 10 bytes. The filter and encoder state carry over from half to half and from
 * frame to frame, so the halves must be encoded in order. The two results are joined into 20
 * bytes, or an empty array is returned while no full frame is buffered.
 */
package unnamed;

/**
 * Encodes 320-byte PCM frames as two coded halves of 10 bytes each.
 */
public final class SpeechEncoder extends ProcessingTask
{
	private LpcEncoder frameState;
	private BiquadFilter synthesisState;

	/**
	 * A buffer that contains the indices (a vector)
	 */
	private int[] quantIndices;

	/**
	 * Holds 82 slots: two header words written by packIndices, then the 80 bit markers that
	 * packBits reads.
	 */
	private short[] bitBuffer;

	private PcmFrameBuffer frameCoder;

	public SpeechEncoder()
	{
		this.frameState = new LpcEncoder();
		this.synthesisState = new BiquadFilter();
		// Sized for the 11 parameters that packIndices writes, one width from
		// CodebookTables.paramBits each.
		this.quantIndices = new int[11];
		this.bitBuffer = new short[82];

		this.frameCoder = new PcmFrameBuffer();

		BiquadFilter synState = this.synthesisState;
		synState.x1 = 0.0F;
		synState.x0 = 0.0F;
		synState.y1 = 0.0F;
		synState.y2 = 0.0F;

		LpcEncoder frameState = this.frameState;
		frameState.newSpeechOffset = 160;
		// Derived from the line above: 160 − 40 = 120, so newSpeechOffset must be set first.
		frameState.speechOffset = frameState.newSpeechOffset - 40;
		frameState.windowOffset = 0;
		frameState.weightedSpeechOffset = 143;
		frameState.excitationOffset = 154;
		frameState.zeroOffset = 11;
		frameState.errorOffset = 10;
		frameState.sharpening = 0.2F;
		// Starts the quantized LSP history equal to the unquantized one, using 10 coefficients.
		System.arraycopy(frameState.previousLsp, 0, frameState.previousQuantizedLsp, 0, 10);

		LsfQuantizer lsfQuantizer = frameState.lsfQuantizer;
		for (int i = 0; i < 4; i++)
		{
			ArrayUtils.copyVector(lsfQuantizer.lsfGrid, lsfQuantizer.pastLsf[i]);
		}

		PeakHistory peakHistory = frameState.peakHistory;
		for (int i = 0; i < 4; i++)
		{
			peakHistory.recentPeaks[i] = 1.0F;
		}
	}

	@Override
	public final byte[] process(final byte[] inputChunk)
	{
		byte[] result;
		this.frameCoder.append(inputChunk);
		byte[] frame;
		// A null frame means more input is needed, and the caller gets a zero-length array rather
		// than null.
		if ((frame = this.frameCoder.takeFrame()) == null)
		{
			result = new byte[0];
		}
		else
		{
			final byte[] upper = new byte[160];
			final byte[] lower = new byte[160];
			// Bytes 0–159 form the upper half and bytes 160–319 the lower half.
			for (int i = 0; i < 160; ++i)
			{
				upper[i] = frame[i];
				lower[i] = frame[i + 160];
			}

			// Upper is encoded before lower because both calls update the shared encoder state.
			final byte[] upperCode = this.encodeHalf(upper);
			final byte[] lowerCode = this.encodeHalf(lower);
			if (upperCode.length == lowerCode.length)
			{
				final byte[] mergedCode = new byte[upperCode.length + lowerCode.length];
				for (int i = 0; i < upperCode.length; ++i)
				{
					mergedCode[i] = upperCode[i];
					mergedCode[i + upperCode.length] = lowerCode[i];
				}

				result = mergedCode;
			}
			else
			{
				throw new RuntimeException("The two frames are not equal in size!");
			}
		}

		return result;
	}

	private byte[] encodeHalf(final byte[] pcmBytes)
	{
		final float[] speechFloats = new float[pcmBytes.length];
		final short[] pcmShorts;
		// A half that converts to exactly 32 shorts is not encoded, and the empty result then
		// fails the length check in process.
		if ((pcmShorts = ArrayUtils.bytesToShorts(pcmBytes)).length == 32)
		{
			return new byte[0];
		}
		else
		{
			int i;
			// 160 bytes give 80 16-bit samples, so only the first 80 of the 160 float entries are
			// filled and the rest stay 0.
			for (i = 0; i < 80; ++i)
			{
				speechFloats[i] = (float) pcmShorts[i];
			}

			this.synthesisState.filter(speechFloats);
			this.frameState.pushSamples(speechFloats);
			this.frameState.encodeFrame(this.quantIndices, 0);
			FrameBitPacker.packIndices(this.quantIndices, this.bitBuffer);
			return FrameBitPacker.packBits(this.bitBuffer);
		}
	}
}
