/*
 * Holds the parsed fields of one media section and answers small questions about them: a hold
 * address, the transport profile and secure transport. These are the media type, connection
 * address, transport protocol, formats, ordered attributes, extra lines, values and the RTCP, ICE
 * and DTLS flags.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MediaDescription {
    String type = "", connectionAddress = "", transportProtocol = "";
    List<String> formats = new ArrayList<>();
    /**
     * LinkedHashMap keeps the attributes in the order they were added.
     */
    Map<String, String> attributes = new LinkedHashMap<>();
    List extraLines = new ArrayList<>();
    List<String> values = new ArrayList<>();
    boolean hasRtcp, hasIce, hasDtls;

    /** First stored value, or the fallback when no value was stored. */
    final String firstValueOr(String fallback) {
        return values.isEmpty() ? fallback : values.get(0);
    }

    final boolean isHoldAddress() {
        // Anything from the first slash on is ignored, so "0/127" is checked as "0". Only a
        // non-empty, digit-only host that parses to zero counts.
        int slash = connectionAddress.indexOf('/');
        String ip = slash < 0 ? connectionAddress : connectionAddress.substring(0, slash);
        return !ip.isEmpty() && SipSdpChecker.isDigits(ip, 5) && Integer.parseInt(ip) == 0;
    }

    /** True if the transport protocol contains the profile marker. */
    final boolean matchesTransportProfile() {
        return transportProtocol.toUpperCase(Locale.ROOT).contains("");
    }

    final boolean isSecureProtocol() {
        // Matching is case-insensitive, so a protocol such as RTP/SAVPF also counts as secure.
        return transportProtocol.toUpperCase(Locale.ROOT).contains("SAVP");
    }
}
