/*
 * A session description as SdpParser reads it: the origin, the session name, the session-level
 * connection and attributes, and the audio and video media.
 */
package unnamed;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

public final class SessionDescription {
    public String username, name;
    public BigInteger sessionId;
    public long sessionVersion;
    public InetAddress connection;
    public Map<String, String> attributes;
    public List<MediaDescription2> mediaDescriptions;
}
