/*
 * Converts between raw RTP datagrams and RtpPacket objects. parse and parseWithTail decode the
 * 12-byte fixed header, the CSRC list and an optional header extension. skipExtension returns the
 * payload offset, or -1. Both then copy the payload minus any padding. Any length inconsistency
 * logs a warning through SipLogger.logRepeatedWarning under a short tag and returns null instead
 * of throwing. serialize writes the fixed header, the CSRCs and the payload into a new array.
 */
package unnamed;

/**
 * Parsing and serialisation of RTP packets.
 */
public final class RtpPacketCodec {
    /**
     * Parses raw packet bytes into an {@link RtpPacket}.
     * @param packet the raw packet
     * @return the packet, or <code>null</code> if it is malformed
     */
    public static RtpPacket parse(byte[] packet){
    	
        // Ensures the fixed header exists before any index below is read.
        if (packet.length < 12) {
            SipLogger.logRepeatedWarning("rtp-short",
                    "An RTP packet is shorter than its header (" + packet.length + " bytes); it is dropped");
            return null;
        }
        RtpPacket rtp = new RtpPacket();

        // Byte 0 packs the version (top two bits), the padding and extension flags, and the CSRC
        // count (low four bits, so 0..15).
        rtp.version = (packet[0] & 0xFF);
        rtp.version &= 0xC0;
        rtp.version>>=6;

        rtp.hasPadding = (packet[0] & 0x20) != 0;

        rtp.hasExtension = (packet[0] & 0x10) != 0;

        rtp.csrcCount = (packet[0] & 0xFF);
        rtp.csrcCount &= 0x0F;

        // Byte 1 packs the marker bit and a 7-bit payload type.
        rtp.marker = (packet[1] & 0x80) != 0;

        rtp.payloadType = (packet[1] & 0xFF);
        rtp.payloadType &= 0x7F;


        // The sequence number is bytes 2-3, big-endian, masked to 0..65535; the timestamp and SSRC
        // are built from bytes 4-7 and 8-11 in the same order.
        rtp.sequenceNumber = packet[2]<<8 & 0xFF00 | packet[3] & 0xFF;
        rtp.timestamp = (long)packet[4]<<24 & 0xFF000000L | (long)packet[5]<<16 & 0xFF0000 | (long)packet[6]<<8 & 0xFF00 | (long)packet[7] & 0xFF;

        rtp.ssrc = (long)packet[8]<<24 & 0xFF000000L | (long)packet[9]<<16 & 0xFF0000 | (long)packet[10]<<8 & 0xFF00 | (long)packet[11] & 0xFF;
        int csrcCount = rtp.csrcCount;
        // Each CSRC takes four bytes after the fixed header; for example, a count of 3 needs at
        // least 24 bytes.
        if (12 + (csrcCount << 2) > packet.length) {
            SipLogger.logRepeatedWarning("rtp-csrc",
                    "An RTP packet is too short for its declared CSRC count (" + csrcCount + "); it is dropped");
            return null;
        }
        long[] csrc = new long[csrcCount];
        for(int i=0; i<csrc.length; i++) {
        	int offset = 12 + (i << 2);
        	// Each byte is masked before shifting, so the identifier comes out as an unsigned
        	// 32-bit value.
        	csrc[i] = (long)(packet[offset] & 0xFF)<<24 | (long)(packet[1+offset] & 0xFF)<<16 | (long)(packet[2+offset] & 0xFF)<<8 | (long)packet[3+offset] & 0xFF;
        }
        rtp.csrcs = csrc;

        // headerLen becomes the payload offset; -1 means the extension did not fit, and the
        // warning was already logged.
        int headerLen = skipExtension(packet, rtp, 12 + (csrc.length << 2));
        if (headerLen < 0) return null;

        //Copy the data
        int dataLength = packet.length - headerLen;
        // With the padding flag set, the packet's last byte is the padding count. A 100-byte
        // packet with a 12-byte header and last byte 4 gives an 84-byte payload; a count above the
        // remaining bytes makes dataLength negative.
        if (rtp.hasPadding && dataLength > 0) dataLength -= packet[packet.length - 1] & 0xFF;
        if (dataLength < 0) {
            SipLogger.logRepeatedWarning("rtp-payload", "An RTP packet has more padding than payload; it is dropped");
            return null;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(packet, headerLen, data, 0, dataLength);
        rtp.data=data;
        return rtp;
    }

    /**
     * Parses raw packet bytes into an {@link RtpPacket}, excluding a fixed-size tail from the payload.
     * @param packet the raw packet
     * @param tailLength the number of trailing bytes to exclude from the payload
     * @return the packet, or <code>null</code> if it is malformed
     */
    public static RtpPacket parseWithTail(byte[] packet, int tailLength){

        if (packet.length < 12) {
            SipLogger.logRepeatedWarning("rtp-short",
                    "An RTP packet is shorter than its header (" + packet.length + " bytes); it is dropped");
            return null;
        }

        RtpPacket rtp = new RtpPacket();

        rtp.version = (packet[0] & 0xFF);
        rtp.version &= 0xC0;
        rtp.version>>=6;

        rtp.hasPadding = (packet[0] & 0x20) != 0;

        rtp.hasExtension = (packet[0] & 0x10) != 0;

        rtp.csrcCount = (packet[0] & 0xFF);
        rtp.csrcCount &= 0x0F;

        rtp.marker = (packet[1] & 0x80) != 0;

        rtp.payloadType = (packet[1] & 0xFF);
        rtp.payloadType &= 0x7F;


        rtp.sequenceNumber = packet[2]<<8 & 0xFF00 | packet[3] & 0xFF;
        rtp.timestamp = (long)packet[4]<<24 & 0xFF000000L | (long)packet[5]<<16 & 0xFF0000 | (long)packet[6]<<8 & 0xFF00 | (long)packet[7] & 0xFF;

        rtp.ssrc = (long)packet[8]<<24 & 0xFF000000L | (long)packet[9]<<16 & 0xFF0000 | (long)packet[10]<<8 & 0xFF00 | (long)packet[11] & 0xFF;
        int csrcCount = rtp.csrcCount;
        if (12 + (csrcCount << 2) > packet.length) {
            SipLogger.logRepeatedWarning("rtp-csrc",
                    "An RTP packet is too short for its declared CSRC count (" + csrcCount + "); it is dropped");
            return null;
        }
        long[] csrc = new long[csrcCount];
        for(int i=0; i<csrc.length; i++) {
        	int offset = 12 + (i << 2);
        	csrc[i] = (long)(packet[offset] & 0xFF)<<24 | (long)(packet[1+offset] & 0xFF)<<16 | (long)(packet[2+offset] & 0xFF)<<8 | (long)packet[3+offset] & 0xFF;
        }
        rtp.csrcs = csrc;

        int headerLen = skipExtension(packet, rtp, 12 + (csrc.length << 2));
        if (headerLen < 0) return null;

        //Copy the data (subtracting the length of the tail specified in parameters of this function)
        int dataLength = packet.length - headerLen - tailLength;
        if (rtp.hasPadding) dataLength -= (0xFF & packet[packet.length - 1]);
        // A negative tailLength would enlarge the payload past the packet, so it is rejected along
        // with a negative length.
        if (tailLength < 0 || dataLength < 0) {
            SipLogger.logRepeatedWarning("rtp-payload",
                    "An RTP packet has an invalid payload length (tailLen=" + tailLength + ", dataLength="
                            + dataLength + "); it is dropped");
            return null;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(packet, headerLen, data, 0, dataLength);
        rtp.data = data;
        return rtp;
    }

    /**
     * Without an extension, headerLen comes back unchanged. Otherwise the 4-byte extension
     * header's bytes 2-3 give a length in 32-bit words, e.g. 12 + 4 + 2*4 = 24.
     */
    private static int skipExtension(byte[] packet, RtpPacket rtp, int headerLen) {
        if (!rtp.hasExtension) return headerLen;
        if (headerLen + 4 > packet.length) {
            SipLogger.logRepeatedWarning("rtp-ext", "An RTP packet is too short for its header extension; it is dropped");
            return -1;
        }
        int extensionLength = (packet[2 + headerLen] & 0xFF);
        extensionLength<<=8;
        extensionLength |= (packet[3 + headerLen] & 0xFF);
        int newHeaderLen = headerLen + 4 + (extensionLength << 2);
        // Keeps the payload offset within the packet so the caller's copy starts in bounds.
        if (newHeaderLen > packet.length) {
            SipLogger.logRepeatedWarning("rtp-ext",
                    "An RTP packet is too short for its header extension (" + extensionLength
                            + " words); it is dropped");
            return -1;
        }
        return newHeaderLen;
    }

    /**
     * Requires non-null data and a csrcs array with at least csrcCount entries.
     */
    public static byte[] serialize(RtpPacket rtp){
        byte[] data = rtp.data;

        // The size covers the fixed header, CSRCs and payload only; no extension or padding bytes
        // are added, so the padding and extension bits are written as zero.
        byte[] buf = new byte[12 + (rtp.csrcCount << 2) + data.length];

        // Fields are combined by addition, so version must be 0..3, csrcCount 0..15 and
        // payloadType 0..127, or bits spill into neighbouring fields.
        buf[0] = (byte) ((rtp.version << 6) + rtp.csrcCount);
        buf[1] = (byte) (((rtp.marker?1:0)<<7) + rtp.payloadType);
        // Casting to byte keeps the low 8 bits, which gives big-endian order for each multi-byte
        // field.
        buf[2] = (byte) (rtp.sequenceNumber>>8);
        buf[3] = (byte) (rtp.sequenceNumber);
        buf[4] = (byte) (rtp.timestamp>>24);
        buf[5] = (byte) (rtp.timestamp>>16);
        buf[6] = (byte) (rtp.timestamp>>8);
        buf[7] = (byte) rtp.timestamp;
        buf[8] = (byte) (rtp.ssrc>>24);
        buf[9] = (byte) (rtp.ssrc>>16);
        buf[10] = (byte) (rtp.ssrc>>8);
        buf[11] = (byte) (rtp.ssrc);

        for(int i=0; i<rtp.csrcCount; i++) {
            buf[12 + (i << 2)] = (byte) (rtp.csrcs[i]>>24);
            buf[12 + (i << 2) + 1] = (byte) (rtp.csrcs[i]>>16);
            buf[12 + (i << 2) + 2] = (byte) (rtp.csrcs[i]>>8);
            buf[12 + (i << 2) + 3] = (byte) (rtp.csrcs[i] & 0xFF);
        }

        System.arraycopy(data, 0, buf, 12 + (rtp.csrcCount << 2), data.length);

        return buf;
    }

}
