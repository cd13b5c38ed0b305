package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NalUtil {

    /**
     * Splits the packet on 00 00 01 (also seen as 00 00 00 01) start codes into the contained NAL units.
     */
    public static List<byte[]> splitNalUnits(byte[] annexB) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 3 <= annexB.length) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if (start >= 0) {
                    // cut the zero prefix of a 4-byte start code off the previous NAL unit
                    int end = i;
                    while (end > start && annexB[end - 1] == 0) end--;
                    units.add(Arrays.copyOfRange(annexB, start, end));
                }
                start = i + 3;
                i += 3;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < annexB.length) {
            units.add(Arrays.copyOfRange(annexB, start, annexB.length));
        }
        return units;
    }

    /**
     * Returns a copy of an RTP packet with the sequence number, timestamp, SSRC and payload type replaced.
     */
    public static byte[] rewriteRtpHeader(byte[] packet, int sequenceNumber, long timestamp, int ssrc, int payloadType) {
        byte[] result = packet.clone();
        result[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F)); // marker bit stays as captured
        result[2] = (byte) (sequenceNumber >> 8);
        result[3] = (byte) sequenceNumber;
        result[4] = (byte) (timestamp >> 24);
        result[5] = (byte) (timestamp >> 16);
        result[6] = (byte) (timestamp >> 8);
        result[7] = (byte) timestamp;
        result[8] = (byte) (ssrc >> 24);
        result[9] = (byte) (ssrc >> 16);
        result[10] = (byte) (ssrc >> 8);
        result[11] = (byte) ssrc;
        return result;
    }
}
