/*
 * Callbacks for a received SIP message, a completed send, end of stream and failure.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface PacketListener
{
    void onMessage(PacketChannel ch, ByteBuffer buffer);
    void onSent(PacketChannel ch, ByteBuffer buffer);
    void onClosed(PacketChannel ch);
    void onError(PacketChannel ch, Exception e);
}
