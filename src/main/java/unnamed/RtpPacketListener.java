/*
 * Callback taking a byte buffer and the count of bytes in it to use.
 */
package unnamed;

public interface RtpPacketListener {
	public void onPacket(byte[] buf, int size);
}
