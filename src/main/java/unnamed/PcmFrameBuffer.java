/*
 * Collects PCM bytes as they come and hands them out again in frames of 320 bytes (20 ms of 8 kHz
 * 16-bit audio), the unit SpeechEncoder encodes.
 */
package unnamed;

/** Cuts a PCM byte stream into 320-byte frames */
final class PcmFrameBuffer {
	private final ByteQueue pending = new ByteQueue();

	/** Adds bytes at the end */
	final void append(final byte[] more) {
		pending.append(more);
	}

	/** The next 320 bytes, or null while fewer are buffered */
	final byte[] takeFrame() {
		if (pending.len < 320) return null;
		byte[] frame = new byte[320];
		System.arraycopy(pending.data, 0, frame, 0, frame.length);
		pending.discard(frame.length);
		return frame;
	}
}
