/*
 * Keeps open selectable channels in a concurrent map keyed by host:port text, so a channel can be
 * found again from an address and port. registerChannel derives the key from the channel itself,
 * addChannel stores under a given key, and closeAll closes every channel and empties the map.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelRegistry {

	/**
	 * Raw map from key text to channel; a later put with the same key replaces the earlier
	 * channel.
	 */
	final ConcurrentHashMap channels = new ConcurrentHashMap();

	protected final AbstractSelectableChannel getChannel(String key) {
		return (AbstractSelectableChannel) channels.get(key);
	}

	protected final void removeChannel(String key) {
		SipLogger.logFine("removed channel for key " + key);
		channels.remove(key);
	}

	/**
	 * Datagram channels are keyed by their local address and port, server sockets by their bound
	 * address and local port, and any other channel, cast to SocketChannel, by its remote address
	 * and port.
	 */
	public final void registerChannel(AbstractSelectableChannel channel) {
		String channelKey;
		if (channel instanceof DatagramChannel) {
			channelKey = channelKey(((DatagramChannel) channel).socket().getLocalAddress(),
					((DatagramChannel) channel).socket().getLocalPort());
			SipLogger.logFine("Datagram channel for key " + channelKey);
		} else if (channel instanceof ServerSocketChannel) {
			channelKey = channelKey(((ServerSocketChannel) channel).socket().getInetAddress(),
					((ServerSocketChannel) channel).socket().getLocalPort());
			SipLogger.logFine("ServerSocketChannel channel for key " + channelKey);
		} else {
			channelKey = channelKey(((SocketChannel) channel).socket().getInetAddress(),
					((SocketChannel) channel).socket().getPort());
			SipLogger.logFine("SocketChannelchannel for key " + channelKey);
		}
		addChannel(channelKey, channel);
	}

	public final void closeAll() {
		SipLogger.logInfo("Closing " + channels.size() + " socket channels");
		Enumeration elements = channels.elements();
		while(elements.hasMoreElements()) {
			AbstractSelectableChannel channel = (AbstractSelectableChannel)elements.nextElement();
			try {
				// A failed close is logged and the loop goes on, so one broken channel does not
				// keep the others open.
				channel.close();
			} catch (IOException e) {
				SipLogger.logException(e);
				SipLogger.logException(e);
			}
		}
		channels.clear();
	}

	public final AbstractSelectableChannel getChannelByAddress(InetAddress address, int port) {
		return getChannel(channelKey(address, port));
	}

	public static String channelKey(InetAddress address, int port) {
		return address.getHostAddress() + ":" + port;
	}

	public static String socketAddressKey(InetSocketAddress address) {
		return address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	public final void addChannel(String key, AbstractSelectableChannel channel) {
		SipLogger.logFine("adding channel for key " + key);
		channels.put(key, channel);
	}


}
