/*
 * Writes a classic little-endian pcap file in which each chunk becomes one Ethernet frame. Every
 * frame has fixed MAC and IPv4 addresses, an IPv4 header with a computed checksum, and a UDP
 * header with the given ports around the unchanged payload. Frames are written in list order, and
 * try-with-resources closes the stream even on failure.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Writes decoded chunks as a PCAP file with synthetic Ethernet/IPv4/UDP headers (payload intact). */
public final class PcapWriter {
    /**
     * Writes the low byte first; DataOutputStream's own writeInt is big-endian, so these helpers
     * keep the whole file little-endian.
     */
    private static void writeUInt32(DataOutputStream out, long value) throws IOException {
        out.write((int) (value & 0xff)); out.write((int) ((value >> 8) & 0xff));
        out.write((int) ((value >> 16) & 0xff)); out.write((int) ((value >> 24) & 0xff));
    }

    private static void writeUInt16(DataOutputStream out, int value) throws IOException {
        out.write(value & 0xff); out.write((value >> 8) & 0xff);
    }

    public static void write(File file, List<PayloadChunk> chunks, int srcPort, int dstPort) throws IOException {
        try (var out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Written little-endian, the magic tells readers the byte order and that timestamps
            // are in microseconds.
            writeUInt32(out, 0xA1B2C3D4L);
            writeUInt16(out, 2);  // pcap format 2.4
            writeUInt16(out, 4);
            writeUInt32(out, 0L);  // GMT offset
            writeUInt32(out, 0L);  // timestamp accuracy
            writeUInt32(out, 65535L);  // snaplen
            writeUInt32(out, 1L);  // linktype Ethernet
            int seq = 1;
            for (var chunk : chunks) {
                var payload = chunk.payload;
                // Example: a 100-byte payload gives a UDP length of 108, an IP length of 128 and a
                // 142-byte frame.
                int udpLen = 8 + payload.length, ipLen = 20 + udpLen;
                byte frame[] = new byte[14 + ipLen];
                frame[5] = 2;  // dst MAC 00:00:00:00:00:02, src MAC 00:00:00:00:00:01
                frame[11] = 1;
                frame[12] = 0x08;  // ethertype IPv4
                int ip = 14;
                frame[ip] = 0x45;  // IPv4, IHL 5
                frame[ip + 2] = (byte) (ipLen >> 8); frame[ip + 3] = (byte) ipLen;
                // The identification field takes the low 16 bits of a per-file counter starting at
                // 1.
                frame[ip + 4] = (byte) (seq >> 8); frame[ip + 5] = (byte) seq;
                frame[ip + 6] = 64;  // don't fragment
                frame[ip + 8] = 64;  // ttl
                frame[ip + 9] = 17;  // UDP
                frame[ip + 12] = 10; frame[ip + 15] = 1;  // src 10.0.0.1
                frame[ip + 16] = 10; frame[ip + 19] = 2;  // dst 10.0.0.2
                // Header checksum: the ten header words are summed while the checksum bytes are
                // still zero, carries are folded back in, and the result is inverted. The UDP
                // checksum stays zero.
                int sum = 0;
                for (int i = 0; i < 20; i += 2)
                    sum += ((frame[ip + i] & 0xff) << 8) | (frame[ip + i + 1] & 0xff);
                while (sum >> 16 != 0) sum = (sum & 0xffff) + (sum >> 16);
                sum = ~sum & 0xffff;
                frame[ip + 10] = (byte) (sum >> 8); frame[ip + 11] = (byte) sum;
                int udp = ip + 20;
                frame[udp] = (byte) (srcPort >> 8); frame[udp + 1] = (byte) srcPort;
                frame[udp + 2] = (byte) (dstPort >> 8); frame[udp + 3] = (byte) dstPort;
                frame[udp + 4] = (byte) (udpLen >> 8); frame[udp + 5] = (byte) udpLen;
                System.arraycopy(payload, 0, frame, udp + 8, payload.length);
                // Chunk timestamps are taken as nanoseconds and split into seconds and
                // microseconds, e.g. 1_500_000_000 gives 1 s and 500000 µs.
                long microseconds = chunk.timestamp / 1000;
                writeUInt32(out, microseconds / 1_000_000);
                writeUInt32(out, microseconds % 1_000_000);
                // Captured and original lengths are equal because the whole frame is stored.
                writeUInt32(out, frame.length);
                writeUInt32(out, frame.length);
                out.write(frame);
                seq++;
            }
        }
    }

}
