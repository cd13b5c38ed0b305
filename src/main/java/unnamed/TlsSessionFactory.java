/*
 * Makes the SecureTransport of a TLS socket channel from the shared context. A client engine is
 * given its peer, the configured host name where it stands for the remote address, else the
 * address, so that the server-name check has a host to compare. A server engine asks for a client
 * certificate, over TLSv1.2, when mutual TLS is required.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public final class TlsSessionFactory implements TransportFactory
{
    private final boolean clientMode;
    private final SSLContext context;

    public TlsSessionFactory(boolean clientMode, SSLContext context)
    {
        this.clientMode = clientMode;
        this.context = context;
    }

    @Override
    public final SecureTransport create(SocketChannel channel, ChannelRegistrar selector, PacketChannel packetChannel) throws IOException
    {
        SSLEngine engine;
        if (this.clientMode)
        {
            InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
            String address = remote.getAddress().getHostAddress();
            String host = CombinedTrustManager.getProxyHostname(address);
            engine = this.context.createSSLEngine(host != null ? host : address, remote.getPort());
            engine.setUseClientMode(true);
        }
        else
        {
            engine = this.context.createSSLEngine();
            engine.setUseClientMode(false);
            if (Settings.getInstance().mutualTlsRequired)
            {
                SipLogger.logWarning("Remote clients will be asked to provide credentials");
                engine.setNeedClientAuth(true);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
            }
        }
        return new SecureTransport(selector, channel, packetChannel, engine);
    }
}
