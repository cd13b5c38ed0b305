/*
 * One SIP message read from a capture. parse reads the start line, the headers (compact names and
 * folded lines included) and the body; CaptureParser then sets the capture time, the names of the
 * sending and receiving endpoints (kept in requestUri and contact), the addresses, ports and
 * transport, and afterwards the flags: isReliable marks a message cut off in the capture, isAck a
 * copy sent again, isResponseComplete a message that was sent again later.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CapturedSipMessage {
	/** A request line (METHOD uri SIP/2.0) or a status line (SIP/2.0 code reason) */
	private static final Pattern START_LINE = Pattern.compile(
			"(?:([A-Za-z][A-Za-z-]*) \\S+ SIP/2\\.0|SIP/2\\.0 (\\d{3})(?: (.*))?)");

	public String startLine, body = "", method = "", reasonPhrase = "", callId = "";
	public final List<SipHeader> headers = new ArrayList<>();
	public boolean isRequest;
	/** The CSeq method is kept in method for a response */
	public int statusCode, cseq, contentLength;

	/** Capture time in nanoseconds, and the position in time order */
	public long receivedTime;
	public int index;
	/** The sending and the receiving endpoint (MAC or IP address) */
	public String requestUri, contact;
	/** The source and destination of the packet */
	public String remoteHost, localHost, transportProtocol;
	public int remotePort, localPort;
	/** cut off in the capture, a copy sent again, sent again later */
	public boolean isReliable, isAck, isResponseComplete;

	/** True if the bytes begin with a complete SIP request or status line */
	static boolean looksLikeSip(final byte[] data, final int off, final int len) {
		int end = off, limit = off + Math.min(len, 2048);
		while (end < limit && data[end] != '\r' && data[end] != '\n')
			end++;
		if (end == limit)
			return false;
		return START_LINE.matcher(new String(data, off, end - off, StandardCharsets.ISO_8859_1)).matches();
	}

	static String decode2(final byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The message in the text, or null if it is not a SIP message */
	static CapturedSipMessage parse(final String text) {
		int split = text.indexOf("\r\n\r\n");
		int bodyStart = split + 4;
		if (split < 0 && (split = text.indexOf("\n\n")) >= 0)
			bodyStart = split + 2;
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r?\n");
		Matcher start = START_LINE.matcher(lines[0]);
		if (!start.matches())
			return null;

		CapturedSipMessage message = new CapturedSipMessage();
		message.startLine = lines[0];
		message.body = split < 0 ? "" : text.substring(bodyStart);
		message.isRequest = start.group(1) != null;
		if (message.isRequest) {
			message.method = start.group(1);
		} else {
			message.statusCode = Integer.parseInt(start.group(2));
			message.reasonPhrase = start.group(3) == null ? "" : start.group(3).trim();
		}
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			// A line that starts with white space goes on with the header before it
			if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && !message.headers.isEmpty()) {
				SipHeader last = message.headers.remove(message.headers.size() - 1);
				message.headers.add(new SipHeader(last.headerName, last.rawLine + " " + line.trim()));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon > 0)
				message.headers.add(new SipHeader(line.substring(0, colon).trim(), line));
		}

		SipHeader callId = message.getHeader("Call-ID", "i");
		if (callId != null)
			message.callId = callId.getValue();
		SipHeader cseq = message.getHeader("CSeq", null);
		if (cseq != null) {
			String[] parts = cseq.getValue().split("\\s+");
			try {
				message.cseq = Integer.parseInt(parts[0]);
			} catch (NumberFormatException ignored) {
				// a CSeq without a number counts as 0
			}
			if (!message.isRequest && parts.length > 1)
				message.method = parts[1];
		}
		SipHeader length = message.getHeader("Content-Length", "l");
		if (length != null) {
			try {
				message.contentLength = Integer.parseInt(length.getValue());
			} catch (NumberFormatException ignored) {
				// taken as no body
			}
		}
		return message;
	}

	/** The value of a ;name=value parameter of a header value, after the address in <>; "" if absent */
	static String getParameter(final String headerValue, final String name) {
		if (headerValue == null)
			return "";
		int from = Math.max(0, headerValue.indexOf('>'));
		Matcher m = Pattern.compile(";\\s*" + Pattern.quote(name) + "\\s*=\\s*([^;,>\\s]*)", Pattern.CASE_INSENSITIVE)
				.matcher(headerValue);
		return m.find(from) ? m.group(1) : "";
	}

	/** The header name is the long or the compact name, in any case */
	static boolean nameMatches(final String name, final String longName, final String compactName) {
		return name.equalsIgnoreCase(longName) || (compactName != null && name.equalsIgnoreCase(compactName));
	}

	/** The first header of that name, or null */
	public final SipHeader getHeader(final String longName, final String compactName) {
		for (SipHeader header : headers)
			if (nameMatches(header.headerName, longName, compactName))
				return header;
		return null;
	}

	public final List<SipHeader> getHeaders(final String longName, final String compactName) {
		List<SipHeader> found = new ArrayList<>();
		for (SipHeader header : headers)
			if (nameMatches(header.headerName, longName, compactName))
				found.add(header);
		return found;
	}

	private String value(final String longName, final String compactName) {
		SipHeader header = getHeader(longName, compactName);
		return header == null ? "" : header.getValue();
	}

	/** "INVITE" for a request, "200" for a response */
	public final String getMethodOrStatus() {
		return isRequest ? method : String.valueOf(statusCode);
	}

	public final String getFrom() {
		return value("From", "f");
	}

	public final String getTo() {
		return value("To", "t");
	}

	public final String getFromTag() {
		return getParameter(getFrom(), "tag");
	}

	public final String getToTag() {
		return getParameter(getTo(), "tag");
	}

	/** The first value of the first Via header */
	public final String getTopVia() {
		String via = value("Via", "v");
		int comma = via.indexOf(',');
		return comma < 0 ? via : via.substring(0, comma).trim();
	}

	/** The body is an SDP */
	public final boolean isSdp() {
		return !body.isEmpty() && value("Content-Type", "c").toLowerCase().startsWith("application/sdp");
	}
}
