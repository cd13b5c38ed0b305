/*
 * Creates the secure transport for a socket channel, which reports to the given PacketChannel.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface TransportFactory {

    SecureTransport create(SocketChannel channel, ChannelRegistrar selector, PacketChannel packetChannel) throws IOException;
}
