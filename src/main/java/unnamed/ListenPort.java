/*
 * Handles accept readiness on a listening channel. It takes one pending connection, registers the
 * listening channel again for OP_ACCEPT, and hands the new channel to the TlsTransport handler, or
 * reports the failure to it.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class ListenPort implements AcceptHandler
{
    public final ChannelRegistrar selector;
    /**
     * Null after construction; it must be assigned before the first onAccept.
     */
    public ServerSocketChannel serverChannel;
    public final InetSocketAddress localAddress;
    final TlsTransport handler;

    public ListenPort(InetSocketAddress localAddress, ChannelRegistrar selector, TlsTransport handler)
    {
        this.selector = selector;
        this.localAddress = localAddress;

        this.handler = handler;
    }

    @Override
    public final String toString()
    {
        return "ListenPort: " + this.localAddress.getHostName() + ":" + this.localAddress.getPort();
    }

    @Override
    public final void onAccept()
    {
        SocketChannel channel = null;


        try
        {
            // On a non-blocking channel, accept returns null when nothing is pending. That case
            // still registers again but reaches no handler.
            channel = this.serverChannel.accept();
            if (channel != null) channel.socket();
            this.selector.register(this.serverChannel, SelectionKey.OP_ACCEPT);
        }

        catch(IOException e)
        {
            SipLogger.logException(e);
            handler.onAcceptFailed(this, e);
        }

        if (channel != null)
        {
            handler.onAccepted(this, channel);
        }
    }
}
