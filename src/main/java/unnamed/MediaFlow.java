/*
 * Collects the kept RTP packets of one direction and SSRC in arrival order. The constructor fixes
 * the addresses, ports and SSRC, and payloadType is set once after it. firstTimestamp reads the
 * first packet, so it throws on a flow with no packets; only flows with five or more packets reach
 * it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/*A media flow is the RTP from one source address and port to one destination address and port
 * with the same SSRC, together with its packets.*/
public final class MediaFlow {
	public final String srcKey;
	private String dstKey;
	public final String srcIp;
	private String dstIp;
	public final int srcPort;
	public final int dstPort;
	private long ssrc;
	/** RTP payload type */
	public int payloadType;
	public final List<PayloadChunk> packets = new ArrayList<>();

	MediaFlow(final String srcKey, final String dstKey,
			  final String srcIp, final int srcPort,
			  final String dstIp, final int dstPort, final long ssrc) {
		this.srcKey = srcKey; this.dstKey = dstKey;
		this.srcIp = srcIp; this.srcPort = srcPort;
		this.dstIp = dstIp; this.dstPort = dstPort;
		this.ssrc = ssrc;
	}

	public final long firstTimestamp() {
		return packets.get(0).timestamp;
	}
}
