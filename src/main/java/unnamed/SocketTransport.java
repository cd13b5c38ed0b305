/*
 * Base for stream transports. It holds the socket channel, the registrar used to ask for readiness
 * and the PacketChannel it serves, while subclasses supply reading, writing and closing.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLException;

public abstract class SocketTransport implements ReadyHandler
{
    public final SocketChannel socketChannel;
    public final ChannelRegistrar selector;
    public final PacketChannel packetChannel;
    private DatagramChannel udpChannel = null;

    public SocketTransport(ChannelRegistrar selector, SocketChannel socketChannel, PacketChannel packetChannel)
    {
        this.selector =selector;
        this.socketChannel = socketChannel;
        this.packetChannel = packetChannel;
    }

    public abstract void enableRead() throws IOException;
    public abstract void enableWrite();
    public abstract void close() throws IOException;
    /**
     * PacketChannel reads a result of -1 as end of stream and 0 as nothing available yet.
     */
    public abstract int read(ByteBuffer buffer) throws IOException;
    public abstract int write(ByteBuffer buffer) throws SSLException;
}
