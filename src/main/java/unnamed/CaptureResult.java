/*
 * Holds everything read from one capture. endpoint creates an Endpoint on first use and keeps the
 * MAC flag given at that time. The LinkedHashMap lists endpoints in first-seen order, and the
 * message and flow lists are sorted by time once reading ends.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CaptureResult {
	
	public final List<CapturedSipMessage> messages = new ArrayList<>();
	public final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
	public final List<MediaFlow> flows = new ArrayList<>();
	public final List<String> notes = new ArrayList<>();
	
	public long totalFrames;
	
	/** The messages grouped into calls */
	public List callGroups = new ArrayList<>();
	/** TLS messages (encrypted SIP over tls cannot be parsed) */
	public long tlsPackets;
	/** Count taken from the packet decoder */
	public long unparsedFrames;

	final Endpoint endpoint(final String key, final boolean mac) {
		return endpoints.computeIfAbsent(key, k -> new Endpoint(k, mac));
	}
}
