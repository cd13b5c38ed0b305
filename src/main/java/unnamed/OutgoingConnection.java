/*
 * Completes a pending outgoing TCP connection when the selector reports it connectable, then tells
 * the TlsTransport handler whether it succeeded.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class OutgoingConnection implements ConnectHandler
{
    public final ChannelRegistrar selector;
    public final InetSocketAddress localAddress;

    /**
     * Must be set to the connecting channel before onConnectReady runs.
     */
    public SocketChannel socketChannel;
    public final InetSocketAddress remoteAddress;
    final TlsTransport handler;

    public OutgoingConnection(ChannelRegistrar selector, InetSocketAddress localAddress, InetSocketAddress remoteAddress, TlsTransport handler)
    {
        this.selector = selector;
        this.remoteAddress = remoteAddress;
        this.localAddress = localAddress;
        this.handler = handler;
    }

    @Override
    public final void onConnectReady()
    {
        try
        {
            // finishConnect returns false while the connection is still in progress. Here that
            // counts as a failure reported with a null exception, so onConnectFailed must accept
            // null.
            boolean result = this.socketChannel.finishConnect();

            if(!result)
            {
                handler.onConnectFailed(this, null);
            }

            else
            {
                SipLogger.logFine("Connection established 2");
                handler.onConnected(this.socketChannel);
            }
        }

        catch(IOException e)
        {
            SipLogger.logException(e);
            handler.onConnectFailed(this, e);
        }
    }

    @Override
    public final String toString()
    {
        return "Remote endpoint: " + this.remoteAddress.getAddress().getHostAddress() + ":" + this.remoteAddress.getPort();
    }
}
