/*
 * Parses an SDP session description from raw bytes into a SessionDescription, returning null
 * whenever a required line is missing or malformed. The first three lines must be v=0, o= and s=,
 * in that order. Session-level c= and a= lines follow until the first line starting with 'm'. From
 * there on, every line is gathered as a separator and text pair and then replayed: each m= line
 * opens a MediaDescription2, and later c= and a= lines attach to the newest one. At the end, media
 * without their own connection take the session address, or the whole parse fails.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdpParser {

    private static String extractAddress(final String descriptor) {
        String[] parts = descriptor.split(" ");
        if (parts != null && parts.length == 3)
            return parts[2];
        else return null;
    }

    /**
     * Null or empty input returns null rather than throwing; the IOException can come from reading
     * lines or from InetAddress.getByName when a host name cannot be resolved.
     */
    public static SessionDescription parse(byte[] inputData) throws IOException {

        if (inputData == null || inputData.length == 0)
            return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(inputData);
        // The bytes are decoded with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(bis);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        SessionDescription session = new SessionDescription();
        String line;
        String[] parts;
        int type;
        ArrayList<SdpAttribute> lines;
        ArrayList<MediaDescription2> mediaDescriptions;
        SdpAttribute sdpAttribute;
        int version;
        int payloadType;

        line = bufferedReader.readLine();
        if (null == line || line.length() < 3)
            return null;

        if (line.charAt(0) == 'v' && line.charAt(1) == '=' && line.charAt(2) == '0') {
//            only this version is supported
        } else
            return null;

        line = bufferedReader.readLine();
        if (null == line || line.length() < 3)
            return null;

        if (line.charAt(0) == 'o' && line.charAt(1) == '=') {
            parts = line.substring(2).split(" ");
            if (parts != null && parts.length == 6) {
                session.username = parts[0];
                try {
                    session.sessionId = new BigInteger(parts[1]);
                    session.sessionVersion = Long.parseLong(parts[2]);
                } catch (final NumberFormatException e) {
                    return null;
                }
//parts[3] (network type) and parts[4] (address type) are ignored
                session.connection = InetAddress.getByName(parts[5]);
            } else
                return null;
        } else
            return null;

        line = bufferedReader.readLine();
        if (null == line || line.length() < 3)
            return null;

        if (line.charAt(0) == 's' && line.charAt(1) == '=')
            session.name = line.substring(2);
        else
            return null;

        session.attributes = new Hashtable();
        // Stops at end of input or at the first non-empty line starting with 'm'; isEmpty is
        // tested before charAt(0), so blank lines pass without error, and lines of other types are
        // read and dropped.
        while ((line = bufferedReader.readLine()) != null && (line.isEmpty() || line.charAt(0) != 'm')) {
            if (line.length() > 3 && line.charAt(0) == 'c' && line.charAt(1) == '=') {
                final String address = extractAddress(line.substring(2));
                if (null != address)
//            default  for all of the media, will use later if the media-specific is missing
// parts[0] is the network interface, of course "IN"
// parts[1] the addr type "IP4" or "IP6", is not relevant to us
                    session.connection = InetAddress.getByName(address);
            } else if (line.length() > 3 && line.charAt(0) == 'a' && line.charAt(1) == '=') {
                // The name is the text before the first colon and the value is the rest, so
                // "a=tool:x" stores "tool" -> "x"; a flag such as "a=sendrecv" maps to an empty
                // string, and a repeated name keeps only its last value.
                final int s = (line = line.substring(2)).indexOf(':');
                if (s >= 0)
                    session.attributes.put(line.substring(0, s), line.substring(s + 1));
                else
                    session.attributes.put(line, "");
            }
        }

        // Input with no m= line at all is treated as a failure.
        if (null == line)
            return null;

        lines = new ArrayList<SdpAttribute>();
        // Begins with the m= line already held in line; from here on every line must be at least
        // three characters with '=' second, so a blank line now fails the parse.
        while (true) {
            if (line.length() < 3)
                return null;

//check for the delimiter
            if (line.charAt(1) != '=')
                return null;

            sdpAttribute = new SdpAttribute();
            sdpAttribute.separator = line.charAt(0);
            sdpAttribute.text = line.substring(2);
            lines.add(sdpAttribute);
            if ((line = bufferedReader.readLine()) == null)
                break;
        }

        // version is reused here as a skip flag: it is 1 while inside a media section that is
        // neither audio nor video, and 0 otherwise.
        mediaDescriptions = new ArrayList<MediaDescription2>();
        session.mediaDescriptions = mediaDescriptions;
        version = 0;
        for (SdpAttribute entry : lines) {
            if ((sdpAttribute = entry).separator == 'm') {
                parts = sdpAttribute.text.split(" ");
//  media other than audio and video is skipped together with its lines
                version = (parts != null && parts.length > 0 && !parts[0].equalsIgnoreCase("audio") && !parts[0].equalsIgnoreCase("video") ? 1 : 0);
                if (version != 0)
                    continue;

                // An accepted m= line needs a media type, port, protocol and at least one format;
                // the protocol in parts[2] is not stored.
                if (parts != null && parts.length >= 4) {
                    final MediaDescription2 mediaDescription = new MediaDescription2();
//  audio, video ...
                    mediaDescription.type = parts[0];
                    mediaDescription.attributes = new Hashtable();
                    ArrayList<RtpMap> formats = new ArrayList<RtpMap>();
                    try {
                        mediaDescription.port = Integer.parseInt(parts[1]);
                        // Formats start at index 3, so "audio 4000 RTP/AVP 0 8 101" gives names
                        // PCMU, PCMA and "unsupported", and a later rtpmap line may rename them; a
                        // non-numeric port or format fails the whole parse.
                        for (int i = 3; i < parts.length; i++) {
                            payloadType = Integer.parseInt(parts[i]);
                            final RtpMap format = new RtpMap();
                            format.payloadType = payloadType;
                            format.name = (payloadType == 0 ? "PCMU" : payloadType == 8 ? "PCMA" : "unsupported");
                            formats.add(format);
                        }
                    } catch (final NumberFormatException e) {
                        return null;
                    }

                    mediaDescription.formats = formats;
                    mediaDescriptions.add(mediaDescription);
                    continue;
                } else
                    return null;
            }

            // Lines that come before the first accepted media, or inside a skipped section, are
            // ignored, as are separators other than 'c' and 'a'.
            if (version == 0 && !mediaDescriptions.isEmpty()) {
                final MediaDescription2 mediaDescription = mediaDescriptions.get(mediaDescriptions.size() - 1);
                final String descriptor = sdpAttribute.text;

                if (sdpAttribute.separator == 'c') {
                    final String address = extractAddress(descriptor);
                    // A media-level c= line with the wrong field count fails the whole parse,
                    // whereas a bad session-level one was simply skipped.
                    if (null == address)
                        return null;
                    mediaDescription.connection = InetAddress.getByName(address);
                } else if (sdpAttribute.separator == 'a') {
                    int index;
                    if ((index = descriptor.indexOf(':')) >= 0) {
                        String name = descriptor.substring(0, index), value = descriptor.substring(index + 1);
                        if (name.equalsIgnoreCase("crypto")) {
//a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:<key-params>
                            final Matcher matcher;
                            // The greedy groups split at the whitespace right before "inline:" and
                            // the whitespace before that, so "1 AES_CM_128_HMAC_SHA1_80 inline:k"
                            // stores "1" in address, the suite in networkType and "inline:k" in
                            // addressType; values that do not match are dropped.
                            if ((matcher = Pattern.compile("(.*)\\s(.*)\\s(inline:.*)").matcher(value)).matches()) {
                                SdpConnection crypto;
                                (crypto = new SdpConnection()).address = matcher.group(1);
                                crypto.networkType = matcher.group(2);
                                crypto.addressType = matcher.group(3);
                                if (mediaDescription.cryptos == null)
                                    mediaDescription.cryptos = new ArrayList<SdpConnection>();
                                mediaDescription.cryptos.add(crypto);
                            }

                        } else if (name.equalsIgnoreCase("fmtp")) {
//a=fmtp:0 bitrate=X;
                            if ((index = value.indexOf(" ")) >= 0) {
                                try {
                                    type = Integer.parseInt(value.substring(0, index));
                                    for (RtpMap format : mediaDescription.formats) {
                                        if (format.payloadType == type) {
                                            format.encodingParameters = value.substring(index + 1).trim();
                                            break;
                                        }
                                    }
                                } catch (final NumberFormatException e) {
                                    mediaDescription.attributes.put(name, value);
                                }
                            }
                        } else if (!name.equalsIgnoreCase("rtpmap")) {
                            mediaDescription.attributes.put(name, value);
                        } else {
//a=rtpmap:0 PCMU/8000
//a=rtpmap:8 PCMA/8000
                            if ((index = value.indexOf(" ")) >= 0) {
                                try {
                                    type = Integer.parseInt(value.substring(0, index));
                                    for (RtpMap format : mediaDescription.formats) {
                                        if (format.payloadType == type) {
                                            int s;
                                            if ((s = (value = value.substring(index + 1)).indexOf("/")) >= 0) {
                                                value = value.substring(0, s);
                                                format.name = value;
                                            }
                                            break;
                                        }
                                    }
                                } catch (final NumberFormatException e) {
                                    SipLogger.logException(e);
                                    mediaDescription.attributes.put(name, value);
                                }
                            } else {
                                mediaDescription.attributes.put(name, value);
                            }
                        }
                    } else
                        mediaDescription.attributes.put(descriptor, "");
                }
            }
        }

//here we set the default for all the media descriptions if the media description does not have an IP
        session.mediaDescriptions = mediaDescriptions;
        // A media section with no c= line of its own takes the session connection.
        for (MediaDescription2 mediaDescription : mediaDescriptions) {
            if (null == mediaDescription.connection) {
                if (null != session.connection)
                    mediaDescription.connection = session.connection;
                else
                    return null;
            }
        }

        return session;
    }
}
