/*
 * Carries SIP messages over TLS and RTP packets over UDP. An outgoing message either reuses the
 * socket channel registered for its remote address or starts a non-blocking connect. Until
 * onConnected wraps that channel in a client-side PacketChannel, its messages wait in
 * pendingBuffers, and onConnected then sends them in order. When not in client mode, the
 * constructor also binds a listening channel, and each socket it accepts gets a PacketChannel
 * built from the shared server-side factory. channelRegistry, tlsConnections and pendingBuffers
 * are changed together under the pendingBuffers lock. onClosed, onError and closeChannel remove a
 * dead channel from them, so the next message to that address opens a new connection.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Performs SIP-over-TLS at the transport layer.
 */
public final class TlsTransport extends SipTransport implements PortListener, ConnectListener, PacketListener
{
    /**
     * Listening port for incoming TLS connections; it stays null in client mode because the
     * constructor creates it only when clientMode is off.
     */
    private ListenPort acceptor;
    /**
     * Session factory created with false, the opposite of the flag onConnected passes for client
     * mode; all accepted sockets share it, and it stays null in client mode.
     */
    private TlsSessionFactory tlsEngine;
    /**
     * Maps address keys to every channel this transport opens: the listening channel, outgoing and
     * accepted TLS sockets, and RTP datagram channels.
     */
    private ChannelRegistry channelRegistry;

    /**
     * The TLS connection of each socket channel.
     */
    private java.util.Map tlsConnections;

    /**
     * Messages buffered until the socket channel is connected.
     */
    private java.util.Map pendingBuffers;

    private java.util.Map sessionsByKey;
    private boolean closed = false;
    /**
     * Selector loop that every channel of this transport is registered with.
     */
    private ChannelRegistrar selectorLoop;

    /**
     * Lazily created TLS context, see getTlsContext.
     */
    private SSLContext tlsContext;

    /**
     * Closes connections whose TLS handshake does not complete in time.
     */
    private static final ScheduledExecutorService handshakeWatchdog = Executors.newSingleThreadScheduledExecutor(
        runnable ->
        {
            Thread thread = new Thread(runnable, "TLS handshake watch");
            // A daemon thread, so a pending handshake check never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });

    /**
     * Any failure during setup is only logged, so construction never throws; the transport can
     * then exist without a listening channel.
     */
    public TlsTransport(InetAddress ipAddress, int port)
    {
        super(ipAddress, port);
        try
        {
            this.selectorLoop = new ChannelRegistrar();
            this.channelRegistry = new ChannelRegistry();
            this.pendingBuffers = new HashMap();
            this.sessionsByKey = new HashMap();
            this.tlsConnections = new HashMap();
            // In client mode nothing is bound, and the transport only makes outgoing connections.
            if (!Settings.getInstance().clientMode)
            {
                this.tlsEngine = new TlsSessionFactory(false, this.getTlsContext());
                InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
                this.acceptor = new ListenPort(socketAddress, this.selectorLoop, this);
                ListenPort acceptor = this.acceptor;
                acceptor.serverChannel = ServerSocketChannel.open();
                acceptor.serverChannel.socket().setReuseAddress(true);
                // Binds with a backlog of 100 pending connections; setReuseAddress must come
                // before bind to take effect.
                try
                {
                    acceptor.serverChannel.socket().bind(acceptor.localAddress, 100);
                }
                catch (IOException bindFailure)
                {
                    acceptor.serverChannel.close();
                    throw bindFailure;
                }
                acceptor.selector.register(acceptor.serverChannel, SelectionKey.OP_ACCEPT, acceptor, new ListenPortErrorAdapter(
                        acceptor));
                ServerSocketChannel serverSocketChannel = acceptor.serverChannel;
                ChannelRegistry registry = this.channelRegistry;
                String channelKey = ChannelRegistry.socketAddressKey(socketAddress);
                // The listening channel is registered under its own address key, so close() also
                // closes it through closeAll.
                this.channelRegistry.addChannel(channelKey, serverSocketChannel);
            }
        }
        catch (Exception exception)
        {
            SipLogger.logException(exception);
        }
    }

    /**
     * Synchronized so concurrent callers build only one context; a null result is not cached, and
     * the next call tries to create the context again.
     */
    private synchronized SSLContext getTlsContext()
    {
        if (this.tlsContext == null)
        {
            this.tlsContext = this.createTlsContext();
        }
        return this.tlsContext;
    }

    @Override
    public final void close()
    {
        super.close();
        // The selector loop is stopped before the registered channels are closed.
        this.selectorLoop.shutdown();
        this.tlsConnections.clear();
        this.channelRegistry.closeAll();
        this.initialized = true;
    }

    /**
     * Sets up the TLS connection of an outgoing socket channel once it is
     * connected and sends the messages buffered for it.
     *
     * @param oc the socketChannel.
     */
    @Override
    public final void onConnected(SocketChannel oc)
    {
        try
        {
            // The context is created lazily here on the first outgoing connection, so client mode
            // never needs it before then.
            SSLContext sslContext = this.getTlsContext();
            if (sslContext == null)
            {
                throw new IOException("the TLS context could not be created (see SIPInspector.log)");
            }

            // client mode
            TlsSessionFactory tlsSession = new TlsSessionFactory(true, sslContext);
            // Uses the same 10240-byte socket buffers as onAccepted does for incoming sockets.
            oc.socket().setReceiveBufferSize(10240);
            oc.socket().setSendBufferSize(10240);
            ChannelRegistry registry = this.channelRegistry;
            InetSocketAddress socketAddress = (InetSocketAddress) oc.getRemoteAddress();
            String channelKey = ChannelRegistry.socketAddressKey(socketAddress);
            // Registers under the remote address key, which is where handlePacket looks up
            // channels for that address.
            this.channelRegistry.addChannel(channelKey, oc);
            PacketChannel connection;
            // Holding the pendingBuffers lock while mapping the connection and draining the
            // buffered list keeps handlePacket from queueing a message after the drain. Without
            // it, such a message would be stranded, because once the connection is in
            // tlsConnections handlePacket sends directly.
            synchronized (this.pendingBuffers)
            {
                connection = (PacketChannel) this.tlsConnections
                        .get(oc);
                // An existing connection for this channel is reused instead of being replaced.
                if (connection == null)
                {
                    connection = new PacketChannel(oc, tlsSession,
                            this.selectorLoop, new SipFramer(), this);
                    this.tlsConnections.put(oc, connection);
                }
                SipLogger.logFine("TLS connection established with "
                        + oc.socket().getRemoteSocketAddress());

                // The list is removed, not just read, so each buffered message is delivered
                // exactly once.
                List bufferedMessages = (List) this.pendingBuffers
                        .remove(oc);
                if (bufferedMessages != null)
                {
                    for (java.nio.ByteBuffer byteBuffer : (List<java.nio.ByteBuffer>) bufferedMessages)
                    {
                        // Buffered messages are delivered in the order handlePacket queued them.
                        this.deliverBuffer(connection, oc, byteBuffer);
                    }
                }
                // Close the connection if its TLS handshake has not
                // completed within 10 s.
                final PacketChannel watchedConnection = connection;
                // After 10 s the check closes the channel only if it is still open, the same
                // connection is still mapped to it (it was not closed and replaced meanwhile), and
                // the handshake is still in progress.
                handshakeWatchdog.schedule(
                    () ->
                    {
                        Object mappedConnection;
                        synchronized (this.pendingBuffers)
                        {
                            mappedConnection = this.tlsConnections.get(oc);
                        }
                        if (oc.isOpen()
                            && mappedConnection
                                == watchedConnection
                            && ((SecureTransport)
                                watchedConnection.transport)
                                   .handshakeInProgress)
                        {
                            Socket connectedSocket = oc.socket();
                            closeChannel(oc,
                                "TLS handshake with "
                                + connectedSocket.getInetAddress()
                                    .getHostAddress()
                                + ":" + connectedSocket.getPort()
                                + " did not complete within 10 s.");
                        }
                    },
                    10000L,
                    java.util.concurrent.TimeUnit.MILLISECONDS);

                connection.processBuffered();
            }
        }
        catch (Exception exception)
        {
            SipLogger.logException(exception);
            // Any setup failure closes the channel, drops its buffered messages and shows the
            // error dialog.
            closeChannel(oc,
                "TLS connection to " + String.valueOf(oc.socket().getInetAddress())
                + ":" + oc.socket().getPort()
                + " could not be set up: " + exception.getMessage());
        }
    }

    @Override
    public final void onConnectFailed(OutgoingConnection outgoingConnection, Exception exception)
    {
        // exception may be null; the dialog text then says "refused".
        SipLogger.logSevere("TLS connection to " + outgoingConnection + " failed: " + exception, exception);
        this.closeChannel(outgoingConnection.socketChannel,
            "TLS connection to " + outgoingConnection.remoteAddress + " failed: "
            + (exception != null ? exception.getMessage() : "refused"));
    }

    /**
     * Closes a connection that failed and shows the error dialog once.
     * Every message buffered for the connection is dropped, and this is
     * added to the message.
     *
     * @param socketChannel the socket channel that failed, may be null
     * @param message the dialog message
     */
    private void closeChannel(SocketChannel socketChannel, String message)
    {
        // Read before the connection is removed from tlsConnections, because the lookup fails once
        // the mapping is gone.
        boolean handshakePending = false;
        if (socketChannel != null)
        {
            PacketChannel connection = (PacketChannel) this.tlsConnections.get(socketChannel);
            handshakePending = connection != null && connection.transport instanceof SecureTransport
                && ((SecureTransport) connection.transport).handshakeInProgress;
            synchronized (this.pendingBuffers)
            {
                Socket socket = socketChannel.socket();
                // getInetAddress is null for a socket that never connected; the registry entry is
                // then left as it is.
                if (socket.getInetAddress() != null)
                {
                    String channelKey = ChannelRegistry.channelKey(socket.getInetAddress(), socket.getPort());
                    // The entry is removed only if it still points to this channel, so a newer
                    // channel to the same address is kept.
                    if (this.channelRegistry.getChannel(channelKey) == socketChannel)
                    {
                        this.channelRegistry.removeChannel(channelKey);
                    }
                }
                List bufferedMessages = (List) this.pendingBuffers.remove(socketChannel);
                if (bufferedMessages != null && !bufferedMessages.isEmpty())
                {
                    // For example, three queued messages add the line "3 message(s) waiting for
                    // this connection were not sent."
                    message = message + System.lineSeparator() + bufferedMessages.size()
                        + " message(s) waiting for this connection were not sent.";
                }
                this.tlsConnections.remove(socketChannel);
            }
            try
            {
                // Errors on close are ignored; the channel is being discarded anyway.
                socketChannel.close();
            }
            catch (IOException ignore)
            {
            }
        }
        String text = message.replace("Asynchronous failure: ", "");
        // PKIX and certification path errors come from certificate validation, so a hint on
        // trusting the server certificate is added.
        if (text.contains("PKIX") || text.contains("certification path"))
        {
            text = text + System.lineSeparator()
                + "The server's certificate is not trusted: add it on the TLS tab (Remote server's certificate to trust).";
        }
        else if (handshakePending)
        {
            // The handshake sentence is left out when the text already contains it, as in the
            // watchdog's "did not complete within 10 s" message.
            text = text + System.lineSeparator()
                + (text.contains("did not complete")
                   ? ""
                   : "The TLS handshake did not complete. ")
                + "Is the server listening for TLS on this port (usually 5061, not 5060)?";
        }
        // Port numbers are left out of the key so that the dialog is shown once per host.
        ErrorDialogs.showErrorOnce("tls-" + text.replaceAll(":\\d+ ", " "), text, "TLS connection");
    }

    /**
     * Queues a buffer on a TLS connection and makes the selector write it.
     */
    private void deliverBuffer(PacketChannel connection, AbstractSelectableChannel channel, ByteBuffer byteBuffer)
    {
        // The buffer is queued first; flush then writes what the transport can.
        connection.queueForWrite(byteBuffer);
        try
        {
            connection.transport.flush();
            // The selector's interest in the channel is set from the transport's interestOps after
            // the flush. An IOException here is only logged.
            this.selectorLoop.setInterestOps(channel, ((SecureTransport) connection.transport).interestOps);
        }
        catch (IOException exception)
        {
            SipLogger.logException(exception);
        }
    }

    /**
     * Handles a decrypted message received on a TLS connection.
     */
    @Override
    public final void onMessage(PacketChannel packetChannel, java.nio.ByteBuffer byteBuffer)
    {
        // Synchronized on the transport, which serializes it with onSent.
        synchronized (this)
        {
            SocketChannel socketChannel = ((SocketTransport) packetChannel.transport).socketChannel;
            try
            {
                SocketAddress socketAddress = socketChannel.getRemoteAddress();

                // Copies the remaining bytes, which leaves the buffer's position at its limit.
                byte[] payload = new byte[byteBuffer.remaining()];
                byteBuffer.get(payload, 0, payload.length);
                SipPacket packet = new SipPacket(socketAddress, payload);
                this.logReceived(packet);
                // With no listener the message is logged at fine level and discarded.
                if (this.listener != null )
                {
                    this.listener.onPacket(packet);
                }
                else
                {
                    SipLogger.logFine("A TLS message from " + socketAddress
                            + " is dropped, no run is processing messages");
                }
            }
            catch (IOException exception)
            {
                SipLogger.logException(exception);
            }
        }
    }

    @Override
    public final void onSent(PacketChannel packetChannel, java.nio.ByteBuffer byteBuffer)
    {
        synchronized (this)
        {
            try
            {
                // The recipient is taken from the socket's remote address, not from the SIP
                // message.
                SocketAddress recipientAddress = ((SocketTransport) packetChannel.transport).socketChannel.getRemoteAddress();
                byteBuffer.flip(); // read the written data again from its start
                byte[] data = new byte[byteBuffer.remaining()];
                byteBuffer.get(data, 0, data.length);
                final SipPacket packet = new SipPacket(recipientAddress, data);
                this.logSent(packet);
                packetChannel.processBuffered();
            }
            catch (IOException exception)
            {
                SipLogger.logException(exception);
            }
        }
    }

    /**
     * Processes a message.  Either sends it directly across an existing
     * channel or creates a new channel and queues the message on it.
     *
     * @param packet the message to send.
     */
    @Override
    public final void handlePacket(SipPacket packet)
    {
        // The key is built from the destination address and port, matching the key that
        // onConnected and onAccepted register channels under.
        java.net.InetSocketAddress socketAddress = new InetSocketAddress(packet.remoteAddress, packet.remotePort);
        String channelKey = ChannelRegistry.socketAddressKey(socketAddress);
        java.nio.channels.spi.AbstractSelectableChannel selectableChannel;
        PacketChannel conn;
        // Synchronized with onConnected, which releases the buffered messages.
        synchronized (this.pendingBuffers)
        {
            // A closed cached channel is dropped together with its connection and any messages
            // still queued for it, and a new channel is opened below.
            if ((selectableChannel = this.channelRegistry.getChannel(channelKey)) != null
                && !selectableChannel.isOpen())
            {
                // The cached channel is closed: drop it and open a new one.
                this.channelRegistry.removeChannel(channelKey);
                this.tlsConnections.remove(selectableChannel);
                this.pendingBuffers.remove(selectableChannel);
                selectableChannel = null;
            }
            if (selectableChannel == null)
            {
                SocketChannel openedChannel = null;
                try
                {
                    // The new socket is bound to this transport's own local address and port
                    // before it connects, with setReuseAddress set first.
                    OutgoingConnection outboundChannel = new OutgoingConnection(this.selectorLoop, new InetSocketAddress(this.localAddress,
                            this.localPort), socketAddress, this);
                    outboundChannel.socketChannel = openedChannel = SocketChannel.open();
                    outboundChannel.socketChannel.configureBlocking(false);
                    outboundChannel.socketChannel.socket().setReuseAddress(true);
                    DscpMarker.applySipDscp(outboundChannel.socketChannel);
                    outboundChannel.socketChannel.bind(outboundChannel.localAddress);
                    // In non-blocking mode connect usually returns before the connection is made;
                    // completion is picked up by the selector.
                    outboundChannel.socketChannel.connect(outboundChannel.remoteAddress);
                    // The OutgoingConnection is the handler.
                    outboundChannel.selector.register(outboundChannel.socketChannel, SelectionKey.OP_CONNECT, outboundChannel,
                                new OutgoingConnectionErrorAdapter(outboundChannel));
                    selectableChannel = outboundChannel.socketChannel;
                }
                catch (Exception exception)
                {
                    SipLogger.logException(exception);
                    if (openedChannel != null)
                    {
                        try
                        {
                            openedChannel.close();
                        }
                        catch (IOException ignore)
                        {
                        }
                    }
                    // If the channel cannot be opened, the message is dropped; the dialog is keyed
                    // by channelKey, so it appears once per destination.
                    ErrorDialogs.showErrorOnce(
                        "tls-connect-" + channelKey,
                        "TLS connection to " + channelKey + " could not be opened: " + exception.getMessage(),
                        "TLS connection");
                    return;
                }
                // Registered at once, before the connect completes, so later messages to the same
                // address find this channel and queue on it.
                this.channelRegistry.addChannel(channelKey, selectableChannel);
            }
            conn = (PacketChannel) this.tlsConnections
                    .get(selectableChannel);
            // No connection is mapped yet, which means onConnected has not run for this channel.
            if (conn == null)
            {
                // Not connected yet - queue the packet in a buffer
                // until the connection is established
                try
                {
                    // The packet gets the ephemeral-free local port of the new socket; if that
                    // port cannot be read, applyLocalPort is used instead.
                    applyPort(packet, ((InetSocketAddress) ((SocketChannel) selectableChannel).getLocalAddress()).getPort());
                }
                catch (java.io.IOException exception)
                {
                    applyLocalPort(packet);
                }
                List buffers = (List) this.pendingBuffers.get(selectableChannel);
                if (buffers == null)
                {
                    buffers = new ArrayList();
                    this.pendingBuffers.put(selectableChannel, buffers);
                }
                // ByteBuffer.wrap shares packet.bytes without copying, so the array must not
                // change while it is queued.
                buffers.add(java.nio.ByteBuffer.wrap(packet.bytes));
                return;
            }
        }
        // Past this point the channel has a connection, and the message is sent outside the lock.
        applyLocalPort(packet);
        this.deliverBuffer(conn, selectableChannel, java.nio.ByteBuffer.wrap(packet.bytes));
    }

    @Override
    public final void onAccepted(ListenPort listenPort, SocketChannel socketChannel)
    {
        SipLogger.logInfo("[" + listenPort + "] Socket connected: "
                + socketChannel.socket().getInetAddress());
        try
        {
            java.nio.channels.SocketChannel socket = socketChannel;
            // 10240-byte socket buffers, the same size onConnected uses.
            socket.socket().setReceiveBufferSize(10240);
            socket.socket().setSendBufferSize(10240);
            DscpMarker.applySipDscp(socket);
            // Every accepted socket shares the server-side tlsEngine.
            PacketChannel packetChannel = new PacketChannel(socket, this.tlsEngine,
                    this.selectorLoop, new SipFramer(), this);
            ChannelRegistry registry = this.channelRegistry;
            InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteAddress();
            String channelKey = ChannelRegistry.socketAddressKey(socketAddress);
            // Registered under the peer's address key, so handlePacket replies to that peer over
            // this accepted connection.
            this.channelRegistry.addChannel(channelKey, socketChannel);
            PacketChannel conn = (PacketChannel) this.tlsConnections
                    .get(socketChannel);
            // An existing mapping for this channel is kept.
            if (conn == null)
            {
                this.tlsConnections.put(socketChannel, packetChannel);
            }
            packetChannel.processBuffered();
        }
        catch (Exception exception)
        {
            SipLogger.logException(exception);
        }
    }

    @Override
    public final void onClosed(PacketChannel packetChannel)
    {
        SipLogger.logInfo("[" + packetChannel.toString() + "] Disconnected.");
        // Cleans up quietly, without the error dialog that closeChannel shows.
        SocketChannel socketChannel = ((SocketTransport) packetChannel.transport).socketChannel;
        // Forget the socketChannel so that later messages establish a new
        // connection.
        synchronized (this.pendingBuffers)
        {
            Socket socket = socketChannel.socket();
            if (socket.getInetAddress() != null)
            {
                String channelKey = ChannelRegistry.channelKey(socket.getInetAddress(), socket.getPort());
                // The same identity check as in closeChannel keeps a newer channel to the same
                // address registered.
                if (this.channelRegistry.getChannel(channelKey) == socketChannel)
                {
                    this.channelRegistry.removeChannel(channelKey);
                }
            }
            this.tlsConnections.remove(socketChannel);
            // Messages still queued for the channel are dropped.
            this.pendingBuffers.remove(socketChannel);
        }
    }

    @Override
    public final void onAcceptFailed(ListenPort listenPort, Exception exception)
    {
        SipLogger.logWarning("TLS acceptor " + listenPort + " failed: " + exception, exception);
    }

    @Override
    public final void onError(PacketChannel packetChannel, Exception exception)
    {
        SipLogger.logWarning("TLS channel " + packetChannel + " failed: " + exception, exception);
        SocketChannel socketChannel = ((SocketTransport) packetChannel.transport).socketChannel;
        Socket socket = socketChannel.socket();
        // closeChannel removes the channel's state, closes it and shows the dialog.
        this.closeChannel(socketChannel,
            "TLS connection with " + socket.getInetAddress() + ":" + socket.getPort()
            + " failed: " + exception.getMessage());
    }

    /**
     * Sends a packet of an RTP stream through the UDP channel of the
     * session, opening that channel if needed and applying the session's
     * crypto first when it has one.
     *
     * @param packet the packet to send.
     * @param srtpSession the SRTP session which defines the stream parameters.
     */
    @Override
    public final void processPacket(SipPacket packet, SrtpSession srtpSession)
    {
        try
        {
            // The UDP channel is looked up under the key built from srtpSession.localAddress and
            // srtpSession.localPort.
            String channelKey = ChannelRegistry.channelKey(srtpSession.localAddress,
                    srtpSession.localPort);
            AbstractSelectableChannel udpChannel;
            if ((udpChannel = this.channelRegistry.getChannel(channelKey)) == null)
            {
                // If none is found, a new channel is bound to the packet's local address and port.
                InetSocketAddress bindAddress = new InetSocketAddress(
                        packet.localAddress, packet.localPort);
                udpChannel = this.openUdpChannel(bindAddress);
                if (udpChannel == null)
                {
                    // If openUdpChannel fails and returns null, the packet is dropped.
                    return;
                }
                RtpDatagramHandler channelHandler = new RtpDatagramHandler(
                        (DatagramChannel) udpChannel, this.selectorLoop,
                        new TransactionMessage(SocketKind.RTP, srtpSession));
                this.channelRegistry.registerChannel(udpChannel);
                this.selectorLoop.register(udpChannel, SelectionKey.OP_READ,
                        channelHandler, new MediaSendErrorLogger(this));
            }
            // The session decides the actual destination from the packet's remote address and
            // port.
            final InetSocketAddress socketAddress = srtpSession.resolveSocketAddress(
                packet.remoteAddress, packet.remotePort);
            if (srtpSession.outboundCrypto != null)
            {
                try
                {
                    // When the session has outbound crypto, protect is applied to the packet
                    // before it is sent; a GeneralSecurityException drops the packet.
                    srtpSession.protect(packet);
                }
                catch (GeneralSecurityException e)
                {
                    SipLogger.logException(e);
                    return;
                }
            }

            DatagramChannel streamChannel = (DatagramChannel) udpChannel;
            streamChannel.send(ByteBuffer.wrap(packet.bytes), socketAddress);
        }
        catch (IOException exception)
        {
            SipLogger.logException(exception);
        }
    }

    /**
     * Opens an RTP channel on the given local port if none is open yet.
     *
     * @param port the port to open.
     */
    @Override
    public final void onIdle(final int port)
    {
        AbstractSelectableChannel channel
            = this.channelRegistry.getChannelByAddress(this.localAddress, port);
        // A channel that is already open on the port is left as it is.
        if (channel != null)
        {
            return;
        }
        DatagramChannel dc = this.openUdpChannel(
            new InetSocketAddress(this.localAddress, port));
        if (dc == null)
        {
            return;
        }
        RtpDatagramHandler channelHandler = new RtpDatagramHandler(dc,
                this.selectorLoop, new TransactionMessage(SocketKind.RTP, null));
        this.channelRegistry.registerChannel(dc);
        this.selectorLoop.register(dc, SelectionKey.OP_READ,
                                   channelHandler,
                                   new MediaReceiveErrorLogger(this));
    }

    /**
     * Closes a channel associated with the given srtp session address.
     *
     * @param srtpSession the session to terminate.
     */
    @Override
    public final void handleMessage(SrtpSession srtpSession)
    {
        java.nio.channels.spi.AbstractSelectableChannel selectableChannel;
        String channelKey = ChannelRegistry.channelKey(srtpSession.localAddress,
                srtpSession.localPort);
        if ((selectableChannel = this.channelRegistry.getChannel(channelKey)) != null)
        {
            try
            {
                // The registry entry is removed only after close succeeds; if close throws, the
                // entry stays.
                selectableChannel.close();
                this.channelRegistry.removeChannel(channelKey);
            }
            catch (java.io.IOException exception)
            {
                SipLogger.logException(exception);
            }
        }
    }
}
