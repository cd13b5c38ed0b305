/*
 * One audio or video media of a session description as SdpParser reads it: the type, the port,
 * the connection (the session's when the media has none), the formats with their rtpmap names, the
 * other attributes and the a=crypto lines.
 */
package unnamed;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

public final class MediaDescription2 {
    public String type;
    public int port;
    public InetAddress connection;
    public Map<String, String> attributes;
    public List<RtpMap> formats;
    public List<SdpConnection> cryptos;
}
