/*
 * Mutable holder for a selectable channel with an int type, the interest set to register it for
 * and the TransactionMessage attached to it.
 */
package unnamed;

import java.nio.channels.spi.AbstractSelectableChannel;

public final class ChannelEntry {

	public AbstractSelectableChannel channel;
	public int type;
	public int interestOps;
	public TransactionMessage data;

	public ChannelEntry(AbstractSelectableChannel channel, int type, int interestOps, TransactionMessage data) {
		this.channel = channel;
		this.type = type;
		this.interestOps = interestOps;
		this.data = data;
	}
}
