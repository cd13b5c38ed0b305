/*
 * A growing byte buffer: append copies to the end, discard shifts the rest to the front. When
 * full, it grows to the larger of twice the size and the needed length, for example 2048 to 4096.
 */
package unnamed;

/** A byte queue which discards bytes */
final class ByteQueue {
	byte[] data = new byte[2048];
	int len;

	/** Append to the buffer */
	final void append(final byte[] more) {		
		if (len + more.length > data.length) { // grow to at least twice the size
			byte[] grown = new byte[Math.max(data.length << 1, len + more.length)];
			System.arraycopy(data, 0, grown, 0, len);
			data = grown;
		}
		
		System.arraycopy(more, 0, data, len, more.length);
		len += more.length;
	}

	/** Remove the first bytes of the buffer */
	final void discard(final int count) {
		System.arraycopy(data, count, data, 0, len - count);
		len -= count;
	}
}
