/*
 * Builds the RTP packets of a DTMF digit as RFC 4733 telephone events: a 4-byte payload with the
 * event code, the end bit, the volume and the duration so far. The RTP sender fills in the
 * sequence number, timestamp and SSRC.
 */
package unnamed;

public final class DtmfPacketBuilder {

    // The volume of the tone, as -10 dBm0
    private static final int VOLUME = 10;

    public static int eventCode(char key) {
        return KeypadCodes.keyToCode(key);
    }

    public static RtpPacket buildPacket(int event, boolean end, int duration, int payloadType, boolean marker) {
        RtpPacket packet = new RtpPacket();
        packet.version = 2;
        packet.payloadType = payloadType;
        packet.marker = marker;
        packet.data = new byte[] { (byte) event, (byte) ((end ? 0x80 : 0) | VOLUME), (byte) (duration >> 8), (byte) duration };
        return packet;
    }
}
