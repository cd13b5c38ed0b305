/*
 * Mutable media port, transport and codec choice, with DTMF preset to telephone-event and
 * disabled.
 */
package unnamed;

public final class MediaFormat {
    public RtpMap preferredCodec;
    public int port;
    public RtpMap dtmfCodec;
    public String transport;

    public MediaFormat(){
        dtmfCodec = new RtpMap("telephone-event");
    }

    public boolean dtmfEnabled = false;
}
