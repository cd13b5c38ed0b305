/*
 * Mutable SDP connection fields; address and networkType start empty, host and addressType null.
 */
package unnamed;

public final class SdpConnection {
    public String host, addressType, networkType, address;

    public SdpConnection() {
        address = "";
        networkType = "";
    }
}
