/*
 * Mutable holder for a selectable channel with an int type, a last-contact value and the
 * TransactionMessage attached to it.
 */
package unnamed;

import java.nio.channels.spi.AbstractSelectableChannel;

public final class ChannelEntry {

	public AbstractSelectableChannel channel;
	public int type;
	public int lastContact;
	public TransactionMessage data;

	public ChannelEntry(AbstractSelectableChannel channel, int type, int lastContact, TransactionMessage data) {
		this.channel = channel;
		this.type = type;
		this.lastContact = lastContact;
		this.data = data;
	}
}
