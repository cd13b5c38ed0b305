/*
 * Pairs a SocketKind with an SrtpSession in two public, mutable fields.
 */
package unnamed;

public final class TransactionMessage {

	public SocketKind session;
	public SrtpSession message;

	public TransactionMessage(SocketKind session, SrtpSession message) {
		this.session = session;
		this.message = message;
	}
}
