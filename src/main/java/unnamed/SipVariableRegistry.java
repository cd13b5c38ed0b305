/*
 * Keeps a process-wide map from bracketed placeholder names, such as '[local_ip]' and
 * '[remote_port]', to string values, next to static fields for the same settings. Most setters
 * store the field and mirror it into the map through putOrRemove, where a null value deletes the
 * key instead of storing it. lookupVariable reads the map, putVariable adds arbitrary keys, and
 * refreshAll discards everything and rebuilds the standard keys from the Settings singleton. The
 * class also converts between TransportType and its upper-case name, with UDP as the fallback in
 * both directions.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class SipVariableRegistry {

    /**
     * Raw map holding String keys and values. ConcurrentHashMap supports concurrent readers and
     * writers but throws on null keys or values, so writes go through putOrRemove.
     */
    static ConcurrentHashMap variables = new ConcurrentHashMap();

    /**
     * A null key is ignored, and a null value removes the entry. For example, setLocalIp(null)
     * removes both '[local_ip]' and '[local_ip_sdp]'.
     */
    private static void putOrRemove(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            variables.remove(key);
            return;
        }
        variables.put(key, value);
    }

    private static String authPassword = null;
    private static String authUsername;
    private static String fromUsername = null;
    private static String ipVer = null;
    private static String localIp = null;
    private static String sdpIp = null;
    private static String remotePort = null;
    private static String remoteIp = null;
    private static String toUsername = null;
    private static String transport = null;

    /**
     * A null type throws NullPointerException at the switch; any constant not listed, including
     * UDP, yields 'UDP'.
     */
    public static String transportName(TransportType type) {
        switch (type) {
            case TLS: {
                return "TLS";
            }
            case TCP: {
                return "TCP";
            }
            case WS: {
                return "WS";
            }
            case WSS: {
                return "WSS";
            }
        }
        return "UDP";
    }

    public static String getAuthPassword() {
        return authPassword;
    }

    public static String getAuthUsername() {
        return authUsername;
    }

    public static String getFromUsername() {
        return fromUsername;
    }

    public static String getIpVer() {
        return ipVer;
    }

    public static String wrapIpv6Address(String address){
        if (address ==null || address.indexOf(':') < 0 || address.startsWith("[")) {
            return address;
        }
        return "[" + address + "]";
    }

    public static String getLocalIp() {
        return localIp;
    }

    public static String getSdpIp() {
        return sdpIp;
    }

    /**
     * Matches case-insensitively, so 'Tls' gives TLS; any other text, such as 'udp' or 'sctp',
     * gives UDP; null text throws NullPointerException.
     */
    public static TransportType transportFromName(String text) {
        switch (text.toLowerCase()) {
            case "tls": {
                return TransportType.TLS;
            }
            case "tcp": {
                return TransportType.TCP;
            }
            case "ws": {
                return TransportType.WS;
            }
            case "wss": {
                return TransportType.WSS;
            }
        }
        return TransportType.UDP;
    }

    public static String getRemoteIp() {
        return remoteIp;
    }

    public static String getRemotePort() {
        return remotePort;
    }

    /**
     * Returns null for an absent key; a null key makes ConcurrentHashMap.get throw.
     */
    public static String lookupVariable(String key) {
        return (String) variables.get(key);
    }

    public static String getToUsername() {
        return toUsername;
    }

    public static String getTransport() {
        return transport;
    }

    public static void setAuthPassword(String authPassword) {
        SipVariableRegistry.authPassword = authPassword;
        SipVariableRegistry.putOrRemove("[authPassword]", SipVariableRegistry.authPassword);
    }

    public static void setAuthUsername(String authUsername) {
        SipVariableRegistry.authUsername = authUsername;
        SipVariableRegistry.putOrRemove("[authUsername]", SipVariableRegistry.authUsername);
    }

    public static void setFromUsername(String fromUsername) {
        SipVariableRegistry.fromUsername = fromUsername;
        SipVariableRegistry.putOrRemove("[fromUsername]", SipVariableRegistry.fromUsername);
    }

    /**
     * Updates the map before the field; both receive the same argument, so the outcome matches the
     * other setters.
     */
    public static void setIpVer(String ipVer) {
        SipVariableRegistry.putOrRemove("[IP_ver]", ipVer);
        SipVariableRegistry.ipVer = ipVer;
    }

    /**
     * One local IP feeds both the '[local_ip]' and the '[local_ip_sdp]' placeholders.
     */
    public static void setLocalIp(String localIp) {
        SipVariableRegistry.localIp = localIp;
        SipVariableRegistry.putOrRemove("[local_ip]", SipVariableRegistry.localIp);
        SipVariableRegistry.putOrRemove("[local_ip_sdp]", SipVariableRegistry.localIp);
    }

    /**
     * Stores only the field; no map placeholder is touched.
     */
    public static void setSdpIp(String sdpIp) {
        SipVariableRegistry.sdpIp = sdpIp;
    }

    /**
     * Updates only the '[remote_ip]' map entry; the field that getRemoteIp returns is set by
     * setRemoteAddress.
     */
    public static void setRemoteIp(String remoteIp) {
        SipVariableRegistry.putOrRemove("[remote_ip]", remoteIp);
    }

    public static void setRemotePort(String remotePort) {
        SipVariableRegistry.remotePort = remotePort;
        SipVariableRegistry.putOrRemove("[remote_port]", SipVariableRegistry.remotePort);
    }

    public static void setRemoteAddress(String remoteIp) {
        SipVariableRegistry.remoteIp = remoteIp;
        SipVariableRegistry.putOrRemove("[remote_ip]", SipVariableRegistry.remoteIp);
    }

    /**
     * Accepts any key under the same null rules as putOrRemove: a null value deletes the entry,
     * and a null key is ignored.
     */
    public static void putVariable(String key, String value) {
        SipVariableRegistry.putOrRemove(key, value);
    }

    public static void setToUsername(String toUsername) {
        SipVariableRegistry.toUsername = toUsername;
        SipVariableRegistry.putOrRemove("[toUsername]", SipVariableRegistry.toUsername);
    }

    public static void setTransport(String transport) {
        SipVariableRegistry.transport = transport;
        SipVariableRegistry.putOrRemove("[transport]", SipVariableRegistry.transport);
    }

    /**
     * Clearing first also drops keys added through putVariable. The map is rebuilt from the
     * current Settings, while the static fields keep their old values.
     */
    public static void refreshAll() {
        variables.clear();
        SipVariableRegistry.putOrRemove("[authPassword]", Settings.getInstance().password);
        SipVariableRegistry.putOrRemove("[authUsername]", Settings.getInstance().userName);
        SipVariableRegistry.putOrRemove("[fromUsername]", Settings.getInstance().fromUsername);
        SipVariableRegistry.putOrRemove("[IP_ver]", Settings.getInstance().logEnabled ? "IP4" : "IP6");
        // A missing local address or remote host is stored as the text 'null', so the key stays
        // present instead of being removed.
        if (Settings.getInstance().localAddress != null) {
            SipVariableRegistry.putOrRemove("[local_ip]", Settings.getInstance().localAddress.getHostAddress());
            SipVariableRegistry.putOrRemove("[local_ip_sdp]", Settings.getInstance().localAddress.getHostAddress());
        } else {
            SipVariableRegistry.putOrRemove("[local_ip]", "null");
            SipVariableRegistry.putOrRemove("[local_ip_sdp]", "null");
        }
        if (Settings.getInstance().remoteHost != null) {
            SipVariableRegistry.putOrRemove("[remote_ip]", Settings.getInstance().remoteHost);
        } else {
            SipVariableRegistry.putOrRemove("[remote_ip]", "null");
        }
        // The port is stored as decimal text, so 5060 becomes '5060'.
        SipVariableRegistry.putOrRemove("[remote_port]", Integer.toString(Settings.getInstance().remotePort));
        SipVariableRegistry.putOrRemove("[toUsername]", Settings.getInstance().toUsername);
        // Going through transportName means this placeholder always holds one of the five
        // upper-case names.
        SipVariableRegistry.putOrRemove("[transport]", SipVariableRegistry.transportName(Settings.getInstance().transport));
    }
}
