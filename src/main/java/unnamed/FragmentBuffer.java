/*
 * Reassembly state for one datagram: pieces are keyed by byte offset in ascending order, and
 * totalLength stays -1 until the last fragment arrives.
 */
package unnamed;

import java.util.TreeMap;

final class FragmentBuffer {
    final TreeMap<Integer, byte[]> pieces = new TreeMap<>();
    int totalLength = -1, receivedBytes;
    long lastSeen;
    PacketInfo header;
    int protocol;
}
