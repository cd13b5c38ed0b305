/*
 * Queues DTMF event packets built by DtmfPacketBuilder onto a session's queue, one digit at a time
 * with a one-second pause between digits. It stops when the digits run out, a stop is requested or
 * the sender no longer has the session as a client. On exit it always removes itself from the
 * sender's receivers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Background thread queueing DTMF event packets for a sequence of digits, one
 * digit per second, on a session.
 */
public final class DigitWriterThread extends Thread {

	private final RtpSender sender;		// rtp sender
	private final SrtpSession session;	// srtp session
	private final int offset;			// offset
	private final String digits;		// digits to send
	/**
	 * volatile, so a stop set from another thread is seen at the next digit check.
	 */
	public volatile boolean stopRequested = false;	// stop has been requested


	/**
	 * Creation of the thread (thread not started here)
	 * @param sender the RTP sender
	 * @param session the SRTP session
	 * @param offset offset passed to the packets
	 * @param digits digits to send
	 */
	public DigitWriterThread (RtpSender sender, SrtpSession session, int offset, String digits) {
		super("Digits-" + session.id);
		// A daemon thread, so a pending digit sequence does not keep the JVM running.
		setDaemon(true);
		this.sender = sender;
		this.session = session;
		this.offset = offset;
		this.digits = digits;
	}


	/**
	 * Run
	 */
	@Override
	public final void run() {

		try {
			for (int i = 0; i < digits.length(); i++) {
				if (stopRequested || !sender.hasClient(session)) {
					break;
				}
				int step = sender.pcapTimestampScale;
				List<RtpPacket> packets = new ArrayList<>();
				int event = DtmfPacketBuilder.eventCode(digits.charAt(i));
				// A character with a negative event code queues nothing but still takes its
				// one-second slot.
				if (event >= 0) {
					// 8 packets with increasing timestamps, the first one marked
					int timestamp = 0;
					// Timestamps restart at 0 for each digit: with a scale of 160, the eight
					// packets carry 160 to 1280 and the three end packets carry 1440.
					for (int j = 0; j < 8; j++) {
						timestamp += step;
						packets.add(DtmfPacketBuilder.buildPacket(event, false, timestamp, offset, j == 0));
					}
					// 3 end packets
					int endTimestamp = timestamp + step;
					for (int j = 0; j < 3; j++) {
						packets.add(DtmfPacketBuilder.buildPacket(event, true, endTimestamp, offset, false));
					}
				}
				for (RtpPacket packet : packets) {
					session.queue.add(packet);
				}
				if (i + 1 < digits.length()) {
					Thread.sleep(1000);
				}
			}
		} catch (InterruptedException ie) {
			// ignore
		} finally {
			sender.removeReceiver(this);
		}
	}
}
