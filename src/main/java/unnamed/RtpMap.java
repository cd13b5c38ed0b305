/*
 * Pairs an RTP payload type with a codec name; equality compares only names, ignoring case, and
 * toString renders an SDP rtpmap line.
 */
package unnamed;

public final class RtpMap {
    public int payloadType;
    public String name, encodingParameters;

    public RtpMap(){
    }

    public RtpMap(String codecName) {
        name = codecName;
        // Defaults to payload type 101, the number SdpManager also assigns to telephone-event.
        payloadType = 101;
    }

    public final boolean equals(Object object){
        if(!(object instanceof RtpMap)) return false;
        if(((RtpMap)object).name==null) return (this.name==null);
        return ((RtpMap)object).name.equalsIgnoreCase(this.name);
    }

    /**
     * Produces "a=rtpmap:<type> <name>/8000" plus CRLF; the rate is always 8000 and
     * encodingParameters is not written.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('a').append('=');
        sb.append("rtpmap:");
        sb.append(payloadType).append(" ").append(name).append("/");
        sb.append(8000).append("\r\n");
        return sb.toString();
    }
}
