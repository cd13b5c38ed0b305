/*
 * Pairs a SocketKind with an SrtpSession in two public, mutable fields.
 */
package unnamed;

public final class TransactionMessage {

	public SocketKind kind;
	public SrtpSession srtpSession;

	public TransactionMessage(SocketKind kind, SrtpSession srtpSession) {
		this.kind = kind;
		this.srtpSession = srtpSession;
	}
}
