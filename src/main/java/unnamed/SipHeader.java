/*
 * One header line of a SIP message read from a capture: its name as written and the whole line,
 * continuation lines already joined to it.
 */
package unnamed;

public final class SipHeader {
	public final String headerName;
	public final String rawLine;

	SipHeader(final String headerName, final String rawLine) {
		this.headerName = headerName; this.rawLine = rawLine;
	}

	/** The text after the colon, trimmed */
	public final String getValue() {
		return rawLine.substring(rawLine.indexOf(':') + 1).trim();
	}
}
