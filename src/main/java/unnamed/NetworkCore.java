/*
 * The WebSocket server transport of WS and WSS in server mode. A WebSocketServerImpl on the local
 * address and port takes the clients, offering the "sip" subprotocol, over TLS for WSS. Each open
 * connection is kept under its remote address and, once a message of a call has come over it,
 * under the call's Call-ID, so that a message is sent back over the connection of its peer or of
 * its call. The RTP channels are UDP channels served by a ReadSelectorThread, as in
 * WebSocketNetwork: other threads open them in onIdle and processPacket, store them in the
 * ChannelRegistry and queue their registration in pendingChanges.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;

public final class NetworkCore extends SipTransport {

    /**
     * Set by close; the read thread checks it before each round.
     */
    volatile boolean closed;

    Selector selector;

    /**
     * Registrations and interest changes, carried out by the read thread.
     */
    List pendingChanges = new LinkedList();

    ReadSelectorThread socketThread;

    /**
     * Open UDP channels by local address and port.
     */
    private final ChannelRegistry channels = new ChannelRegistry();

    /**
     * The open client connections, by remote host:port and by "Call-ID " and the Call-ID.
     */
    private final Map<String, WebSocket> connections = new ConcurrentHashMap<>();

    private WebSocketServerImpl server;

    private final ByteBuffer readBuffer = ByteBuffer.allocate(2048);

    public NetworkCore(InetAddress localAddress, int localPort, boolean secure) {
        super(localAddress, localPort);
        try {
            this.selector = Selector.open();
            this.server = new WebSocketServerImpl(this, new InetSocketAddress(localAddress, localPort),
                    Collections.singletonList(new Draft_6455(Collections.emptyList(),
                            Collections.singletonList(new Protocol("sip")))));
            if (secure) {
                SSLContext context = createTlsContext();
                // The context's error has been shown; no server is started.
                if (context == null) {
                    return;
                }
                this.server.setWebSocketFactory(new SslChannelSetup(this, context));
            } else {
                this.server.setWebSocketFactory(new ChannelSetup(this));
            }
            this.server.start();
            this.socketThread = new ReadSelectorThread(this);
            this.socketThread.start();
            SipLogger.logInfo("WebSocket server " + (secure ? "(WSS)" : "(WS)") + " is starting on "
                    + localAddress.getHostAddress() + ":" + localPort);
        } catch (IOException e) {
            SipLogger.logErrorWithCause("The WebSocket server on " + localAddress + ":" + localPort
                    + " could not be opened", e);
        }
    }

    private static String addressKey(InetSocketAddress address) {
        return address == null ? "" : ChannelRegistry.socketAddressKey(address);
    }

    final void registerConnection(WebSocket connection) {
        this.connections.put(addressKey(connection.getRemoteSocketAddress()), connection);
    }

    final void forgetConnection(WebSocket connection) {
        this.connections.values().removeIf(open -> open == connection);
    }

    /**
     * Keeps the connection as the one of the message's call.
     */
    final void dispatch(String message, WebSocket connection) {
        String callId = SipHeaders.extractCallIdHost(message);
        if (callId != null) {
            this.connections.put("Call-ID " + callId, connection);
        }
    }

    @Override
    public final void handlePacket(SipPacket packet) {
        WebSocket connection = packet.remoteAddress == null ? null
                : this.connections.get(ChannelRegistry.channelKey(packet.remoteAddress, packet.remotePort));
        if (connection == null) {
            String callId = SipHeaders.extractCallIdHost(packet.text);
            if (callId != null) {
                connection = this.connections.get("Call-ID " + callId);
            }
        }
        if (connection == null || !connection.isOpen()) {
            ErrorDialogs.showErrorOnce("ws-server-send", "No WebSocket client is connected from "
                    + packet.remoteAddress + ":" + packet.remotePort + ", the message is not sent",
                    "Sending Data over WebSocket");
            return;
        }
        applyLocalPort(packet);
        connection.send(packet.text);
        logSent(packet);
    }

    /**
     * Reads one datagram of a readable RTP channel.
     */
    final void handleKey(SelectionKey key) throws IOException {
        DatagramChannel channel = (DatagramChannel) key.channel();
        this.readBuffer.clear();
        SocketAddress remote = channel.receive(this.readBuffer);
        if (remote == null) {
            return;
        }
        this.readBuffer.flip();
        RtpDatagramHandler.receive(channel, this.readBuffer, remote, (TransactionMessage) key.attachment());
    }

    /**
     * Opens a UDP channel on the local address and port and has the read thread read it.
     */
    private DatagramChannel openRtpChannel(InetAddress address, int port, SrtpSession session) {
        DatagramChannel channel = openUdpChannel(new InetSocketAddress(address, port));
        if (channel == null) {
            return null;
        }
        synchronized (this.channels) {
            this.channels.registerChannel(channel);
            synchronized (this.pendingChanges) {
                this.pendingChanges.add(new ChannelEntry(channel, 1, SelectionKey.OP_READ,
                        new TransactionMessage(SocketKind.RTP, session)));
            }
            this.selector.wakeup();
        }
        return channel;
    }

    @Override
    public final void onIdle(int localRtpPort) {
        if (this.channels.getChannelByAddress(this.localAddress, localRtpPort) == null) {
            openRtpChannel(this.localAddress, localRtpPort, null);
        }
    }

    @Override
    public final void processPacket(SipPacket packet, SrtpSession session) {
        try {
            AbstractSelectableChannel channel = this.channels.getChannelByAddress(packet.localAddress, packet.localPort);
            if (channel == null && (channel = openRtpChannel(packet.localAddress, packet.localPort, session)) == null) {
                return;
            }
            InetSocketAddress remote = session.resolveSocketAddress(packet.remoteAddress, packet.remotePort);
            if (session.outboundCrypto != null) {
                try {
                    session.protect(packet);
                } catch (GeneralSecurityException e) {
                    SipLogger.logException(e);
                    return;
                }
            }
            ((DatagramChannel) channel).send(ByteBuffer.wrap(packet.bytes), remote);
        } catch (IOException e) {
            SipLogger.logException(e);
        }
    }

    @Override
    public final void handleMessage(SrtpSession session) {
        String key = ChannelRegistry.channelKey(session.localAddress, session.localPort);
        AbstractSelectableChannel channel = this.channels.getChannel(key);
        if (channel == null) {
            return;
        }
        try {
            channel.close();
            this.channels.removeChannel(key);
        } catch (IOException e) {
            SipLogger.logException(e);
        }
    }

    @Override
    public final void close() {
        // initialized true means close has already run.
        if (this.initialized) {
            return;
        }
        super.close();
        this.closed = true;
        try {
            if (this.server != null) {
                this.server.stop(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.connections.clear();
        this.channels.closeAll();
        this.initialized = true;
        if (this.selector != null) {
            this.selector.wakeup();
            try {
                this.selector.close();
            } catch (IOException e) {
                SipLogger.logException(e);
            }
        }
    }
}
