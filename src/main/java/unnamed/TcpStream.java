/*
 * Reassembly state for one TCP direction: in-order bytes in buffer, early segments in pending,
 * sorted by their numeric sequence number.
 */
package unnamed;

import java.util.TreeMap;

final class TcpStream {
	/** The stream has a starting sequence number, appending bytes started */
	boolean started;
	/** The next expected sequence number */
	long nextSeq;
	final ByteQueue buffer = new ByteQueue();
	/** Segments that arrived ahead of a hole, by sequence number */
	final TreeMap<Long,byte[] > pending = new TreeMap<>();
}
