/*
 * Holds a block of PCM bytes with its unit count, channel count and sample size. configure
 * replaces all of them together and derives the unit rate, the bits per unit and the scaled offset
 * from the byte length. swapByteOrder flips each byte pair and then clears needsByteSwap, so
 * further calls do nothing until the flag is set again.
 */
package unnamed;

/**
 * <p>
 * <code>AudioBuffer</code> is a storage element for PCM data together with
 * its unit count, channel count and sample size. The byte order of 16 bit
 * data can be swapped once.
 * </p>
 */
public final class AudioBuffer {

	// the actual sample data
	public byte[] data = {};
	// the number of units of the whole object
	public int unitCount;
	// number of channels (1, 2, ...)
	public int channels;
	// bits per sample
	public int bitsPerSample;

	// bits of all units, derived from the data length, channels and sample size
	private double bitsPerUnit;
	// number of units in the data per given unit
	private double unitRate;
	// offset scaled by the unit rate (thus is fractional)
	private double offsetUnits;

	// specifies whether the data in the buffer needs to get byteswapped
	public boolean needsByteSwap;

	//-- Constructors -\\

	/**
	 * Constructs an empty <code>AudioBuffer</code>.
	 */
	public AudioBuffer() {
		unitCount = 0;
		channels = 0;
		bitsPerSample = 0;
		// A new buffer starts marked for swapping, so the first swapByteOrder call acts.
		needsByteSwap = true;
	}

	//-- Other Methods -\\

	/**
	 * Swaps the byte order of each pair of bytes of the audio data, once.
	 */
	public final void swapByteOrder() {
		if (needsByteSwap) {
			byte c;

			for (int i = 0; i < data.length; i += 2) {
				c = data[i];
				data[i] = data[i + 1];
				data[i + 1] = c;
			}
			needsByteSwap = false;
		}
	}

	/**
	 * Configures the <code>AudioBuffer</code> according to the given parameters.
	 * The new data only replaces the old one.
	 *
	 * @param nd       an array of PCM data
	 * @param nc       number of units
	 * @param channels number of channels
	 * @param nbs      bits per sample
	 * @param noffset  offset
	 */
	public final void configure(byte[] nd, int nc, int channels, int nbs,
			int noffset) {
		// assign new data
		data = nd;
		// new number of units
		unitCount = nc;
		this.channels = channels;
		bitsPerSample = nbs;

		// A zero unit count would divide by zero in the unit rate, so all derived values are set
		// to 0 instead.
		if ( unitCount == 0 ) {
			unitRate = bitsPerUnit = offsetUnits = 0;
		}
		else {
			int bytesPerUnit = nbs / 8;
			// Example: 4000 bytes of 16 bit stereo give bytesPerUnit 2 and nUnitCount 4000 / (2 *
			// 2) = 1000; with nc 500 the rate is 2.0, bitsPerUnit 1000 * 16 * 2 / 2.0 = 16000, and
			// noffset 100 gives offsetUnits 50.
			int nUnitCount = nd.length / (bytesPerUnit * channels);

			unitRate = (double)nUnitCount / unitCount; // number of new units per old unit
			bitsPerUnit = nUnitCount * nbs * channels / unitRate;
			offsetUnits = noffset / unitRate;
		}
	}

}  // end of AudioBuffer
