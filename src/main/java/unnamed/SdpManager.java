/*
 * Holds the supported codec list and helpers over parsed session descriptions. The constructor
 * registers PCMU (0), PCMA (8), G729 (18) and telephone-event (101) in that order. parseSession
 * delegates to the static SdpParser.parse and turns an IOException into a logged null. The static
 * helpers scan a SessionDescription's mediaDescriptions for video entries, treating port 0 as
 * disabled.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class SdpManager {
    private SdpParser parser;
    public List codecs;//Supported codecs
    private Random random;

    public SdpManager() {
        parser = new SdpParser();
        codecs = new ArrayList();
        random = new Random();

        RtpMap codec;

        codec = new RtpMap();
        codec.payloadType = 0;
        codec.name = "PCMU";
        codecs.add(codec);

        codec = new RtpMap();
        codec.payloadType = 8;
        codec.name = "PCMA";
        codecs.add(codec);

        codec = new RtpMap();
        codec.payloadType = 18;
        codec.name = "G729";
        codecs.add(codec);

        codec = new RtpMap();
        codec.payloadType = 101;
        codec.name = "telephone-event";
        codecs.add(codec);
    }

    public final SessionDescription parseSession(byte[] sdp){
        try{
            if(sdp==null) return null;
            return SdpParser.parse(sdp);
        } catch (IOException e) {
            SipLogger.logException(e);
        }
        return null;
    }

    /**
     * Extracts the body, that is the content after the double crlf
     * @param message the sip message
     * @return the message body or null if no one is found
     */
	public static byte[] extractBody(String message) {
		// Takes everything after the first blank line except its last two characters. Given
		// "A\r\n\r\nxy\r\n", the blank line sits at 1 and the body is "xy"; two or fewer trailing
		// characters yield null. getBytes uses the platform default charset.
		int lineBreak = message.indexOf("\r\n\r\n",0);
		if(lineBreak == -1)		
			return null;
		if(message.length()-2 > lineBreak + 4)
			return message.substring(lineBreak+4, message.length()-2).getBytes();
		
		return null;//Body not found
	}

    /**
     * Returns the first format named H264, in any case, from the first enabled video description
     * that has one. Formats must be RtpMap instances or the cast fails.
     */
    public static RtpMap findH264(SessionDescription session) {
        Iterator descriptions = session.mediaDescriptions.iterator();
        while(descriptions.hasNext()){
            MediaDescription2 mediaDescr = (MediaDescription2)descriptions.next();
            if(!"video".equals(mediaDescr.type) || mediaDescr.port==0) continue;
            Iterator formats = mediaDescr.formats.iterator();
            while(formats.hasNext()){
                RtpMap codec = (RtpMap)formats.next();
                if("H264".equalsIgnoreCase(codec.name)) return codec;
            }
        }
        return null;
    }

    public static boolean hasVideo(SessionDescription session) {
        Iterator descriptions = session.mediaDescriptions.iterator();
        while(descriptions.hasNext()){
            MediaDescription2 mediaDescr = (MediaDescription2)descriptions.next();
            if("video".equals(mediaDescr.type) && mediaDescr.port!=0) {
                return true;
            }
        }
        return false;
    }
}
