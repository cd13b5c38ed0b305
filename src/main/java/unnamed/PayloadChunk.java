/*
 * One RTP packet: its timestamp and the payload array, stored by reference.
 */
package unnamed;

public final class PayloadChunk {
	public final long timestamp;
	public final byte[] payload;

	PayloadChunk(final long timestamp, final byte[] payload) {
		this.timestamp = timestamp; this.payload = payload;
	}
}
