/*
 * A SIP transport that sends outgoing SIP messages over one WebSocket client connection and also
 * manages UDP channels for RTP and SIP datagrams, served by a SocketThread. The constructor
 * connects the client with up to two 10-second attempts and then starts the network thread
 * whatever the outcome. Other threads open channels in processPacket and onIdle, store them in
 * ChannelRegistry, queue a registration in pendingChanges and wake the selector. The network
 * thread applies the queue and calls readChannel for readable keys. close, guarded by initialized,
 * stops the client, the thread and all channels.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;

/**
 * The network thread is always reading, the udp-channels of the rtp transactions are only registered in the list of
 * pendings.
 */
public final class WebSocketNetwork extends SipTransport implements PacketListener {

    @Override
    public final void handlePacket(SipPacket received) {
        // Serialized on the transport, a monitor shared with readChannel. With no open connection
        // the message is not sent and the user gets a dialog instead.
        synchronized (this) {
            if (client.isOpen()) {
                applyLocalPort(received);
                client.send(received.text);
                logSent(received);
            } else {
                ErrorDialogs.showErrorText("Not connected. Can't send message", "Sending Data over WebSocket");
            }
        }
    }

    /**
     * Open UDP channels by local address and port, shared by the sending threads, onIdle and
     * handleMessage.
     */
    private ChannelRegistry channels = new ChannelRegistry();

    SocketThread networkThread;

	/**
	 * Set by close; the network thread checks it before each round.
	 */
	volatile boolean stopping;

    // Selector des Netzwerk-Threads
    Selector selector;

    private RemoteWsClient client;

    // Registrierungen und Aenderungen der Interessen werden hier
    // vorgemerkt und im Netzwerk-Thread ausgefuehrt
     List pendingChanges = new LinkedList();

    // Einlesepuffer
    private ByteBuffer readBuffer = ByteBuffer.allocate(2048);

    /**
     * Set by close before the client is closed, so RemoteWsClient.onClose does not report the
     * intended disconnect.
     */
    volatile boolean closedByUs;

    private String endpointName;

    // Connector to Webserver
    public WebSocketNetwork(String address, int remotePort, InetAddress localAddress, int localPort, boolean secure) {
        super(localAddress, localPort);

        // WS-URL aus Schema, Host, optionalem Port und optionalem Pfad
        String pattern = "ws";
        if (secure) {
            pattern += "s";
        }
        // Example: secure with port 5443 gives scheme "wss" and the suffix ":5443" after the
        // wrapped address; a port of 0 or less leaves the port out.
        String urlWebsocket = pattern + "://" + SipVariableRegistry.wrapIpv6Address(address);
        if (remotePort > 0) {
            urlWebsocket += ":" + Integer.toString(remotePort);
        }
        // The logFile setting, when set, is appended directly after host and port as the URL path.
        if (Settings.getInstance().logFile != null) {
            urlWebsocket += Settings.getInstance().logFile;
        }
        this.endpointName = urlWebsocket;

        try {
            this.selector = SelectorProvider.provider().openSelector();
            // Then connect to the server / start the client, at most two tries
            boolean connected = false;
            // Built from the local address and port and passed to every RemoteWsClient.
            InetSocketAddress server = new InetSocketAddress(localAddress, localPort);
            URI urlWebsocketAsURI = new URI(urlWebsocket);
            // The client offers the "sip" subprotocol with no extensions, and each attempt gets
            // its own copy of the draft.
            Draft d6455 = new Draft_6455(Collections.emptyList(),
                                        Collections.singletonList(new Protocol("sip")));
            // The TLS factory is built once and shared by both attempts; without TLS it stays
            // null.
            SSLSocketFactory sslFactory = secure ? createTlsContext().getSocketFactory() : null;

            for (int connectTry = 1; connectTry <= 2 && !connected; connectTry++) {
                this.client = new RemoteWsClient(this, server, urlWebsocketAsURI, d6455.copyInstance());
                // With a DSCP value set, DscpMarker supplies the factory from the TLS factory or
                // null. Otherwise the TLS factory is used alone, and a plain connection keeps the
                // client's default.
                if (Settings.getInstance().sipDscp != 0)
                    this.client.setSocketFactory(DscpMarker.createSocketFactory(sslFactory));
                else if (sslFactory != null)
                    this.client.setSocketFactory(sslFactory);

                // Connect in the client's own read thread and never wait
                // more than 10 s for the handshake
                // The client's own read thread performs the connect, while this thread waits for
                // at most 10 s. An attempt counts only if the connection is then open. Example: a
                // server that never answers costs 2 x 10 s before the error.
                connected = this.client.connectBlocking(10L, TimeUnit.SECONDS);

                if (connected == false) {
                    SipLogger.logWarning("WebSocket connection to " + urlWebsocket + " not open after 10 s (try "
                                         + connectTry + " of 2)");

                    // A failed attempt may still open later: mark the client
                    // as abandoned and close its connection
                    this.client.abandoned = true;
                    // Close code 1000 is sent only when the client has a socket. The abandoned
                    // flag keeps a later onClose or onError of this client silent.
                    if (this.client.getSocket() != null)
                        this.client.close(1000);
                }
            }

            // Failure is only reported; the network thread is still started below, so the UDP side
            // runs regardless.
            if (connected == false) {
                reportError("Could not connect to " + urlWebsocket + ".");
            }
            // Zustand zuruecksetzen
            this.initialized = false;
            // initialized false marks the transport as open for close. With listener null, the
            // network thread handles no selected keys until one is set.
            this.listener = null;
            // Netzwerk-Thread anlegen und starten
            this.networkThread = new SocketThread(this);
            // Assigned before start, because SocketThread.run names itself through this field.
            this.networkThread.start();
        } catch (Exception e) {
            SipLogger.logException(e);
            // Any failure, including a bad URI or the TLS setup, ends the constructor here; if it
            // happens before the thread is created, no network thread runs.
            reportError("WebSocket connection to " + urlWebsocket + " could not be opened: "
                        + RemoteWsClient.describeFailure((Throwable) e));

        }
    }

    // Meldet einen Fehler der Verbindung zu diesem Endpunkt
    final void reportError(String description) {
        // The dialog key is built from the endpoint URL, so each endpoint has its own key.
        ErrorDialogs.showErrorOnce("ws-" + this.endpointName, description, "WebSocket connection");
    }

    @Override
    public final void close() {
		// initialized true means close has already run, so a second call returns at once.
		if (initialized == true) {
			return;
		}
		// Set before the client is closed, so the resulting onClose stays silent.
		closedByUs = true;
        super.close();
        // The client is null when the constructor failed before its first connect attempt.
        if (this.client != null)
            this.client.close(1000);
        stopping = true;

        // Channels are closed first, then the selector is woken and closed, so the network thread
        // sees stopping or a closed selector and ends.
        channels.closeAll();
        // Selector aufwecken, damit der Netzwerk-Thread endet
        selector.wakeup();
        initialized = true;
        try {
            selector.close();
        } catch (IOException e) {
            SipLogger.logException(e);
        }
    }

    final void readChannel(SelectionKey selectionKey) throws IOException {
        // Shares the transport monitor with handlePacket, so reading a datagram and sending over
        // the WebSocket do not interleave.
        synchronized (this) {
            AbstractSelectableChannel channel = (AbstractSelectableChannel) selectionKey.channel();

			// Lese Packet von Channel
			if (channel instanceof DatagramChannel) {
				readBuffer.clear();
				SocketAddress remote = ((DatagramChannel) selectionKey.channel()).receive(readBuffer);
                readBuffer.flip();
                // Ist es ein RTP-Paket?
				if (((TransactionMessage) selectionKey.attachment()).kind == SocketKind.RTP) {
                    // Channels opened by onIdle and processPacket carry an RTP attachment. Their
                    // datagrams are echoed or given to the audio receiver and never reach the SIP
                    // listener. The call is found by sender address in the handler's call registry.
                    CallSession proxy = SocketManager.findProxy((InetSocketAddress) remote);
                    if (Settings.getInstance().rtpModes.contains(RtpMode.RTP_echo)) {
						((DatagramChannel) selectionKey.channel()).send(readBuffer, remote);
					} else {
                        AudioStreamReceiver loader = Settings.getInstance().loader;
                        if (loader != null) {
                            byte[] resulting = new byte[readBuffer.remaining()];
                            readBuffer.get(resulting);
                            loader.receive(resulting, proxy != null ? proxy.rtpClient : ((TransactionMessage)selectionKey.attachment()).srtpSession);
                        }
                    }
                    // The call is only marked active; this path keeps no header statistics.
                    if (proxy != null) proxy.markActive();
                    return;
                }
                // Any other datagram is treated as a SIP message, logged and then passed to the
                // listener.
                byte[] bytes = new byte[readBuffer.remaining()];
                readBuffer.get(bytes);
				SipPacket received = new SipPacket(remote, bytes);
                logReceived(received);
				listener.onPacket(received);
			}
		}
	}

    @Override
    public final void onSent(PacketChannel packetChannel, ByteBuffer sendBuffer) {
        SipLogger.logFine("WebSocket " + packetChannel + ": " + sendBuffer.remaining() + " bytes sent");
    }

    @Override
    public final void onClosed(PacketChannel packetChannel) {
        SipLogger.logInfo("WebSocket " + packetChannel + " disconnected");
    }

    @Override
    public final void onError(PacketChannel packetChannel, Exception exc) {
        SipLogger.logWarning("WebSocket " + packetChannel + " failed: " + exc, exc);
    }

    @Override
    public final void onMessage(PacketChannel packetChannel, ByteBuffer receiveBuffer) {
        SipLogger.logFine("WebSocket " + packetChannel + ": " + receiveBuffer.remaining() + " bytes arrived");
	}

	@Override
	public final void onIdle(int localRtpPort) {
		// The RTP channel for a local port is opened at most once; an existing channel for the
		// port ends the call here.
		AbstractSelectableChannel channel = channels.getChannelByAddress(localAddress, localRtpPort);
		// Check, if channel for port has been created
		if (channel != null) {
			return;
		}
		DatagramChannel datagram = openUdpChannel(
				new InetSocketAddress(localAddress, localRtpPort));
        if (datagram == null) {
            return;
        }
		// Now notify the udp-thread, that we added a new channel to read for
		synchronized (channels) {
			// Lock order is channels, then pendingChanges. The network thread in the shown code
			// takes only pendingChanges, so the two never wait on each other in reverse order.
			channels.registerChannel(datagram);
			synchronized (pendingChanges) {
				// Type 1 asks the network thread to register the channel for reading with an RTP
				// attachment.
				pendingChanges.add(new ChannelEntry(datagram, 1, SelectionKey.OP_READ,
                        new TransactionMessage(SocketKind.RTP, null)));
			}
			// Wake up selector so it sees the change
			selector.wakeup();
		}
	}

    @Override
    public final void processPacket(SipPacket dataToSend, SrtpSession transaction) {
        try {
            AbstractSelectableChannel channel;
            // A send on a port without a channel opens and queues one the same way as onIdle, with
            // the given session in the attachment, so datagrams arriving on that port are read
            // too.
            if ((channel = channels.getChannelByAddress(dataToSend.localAddress, dataToSend.localPort)) == null) {
                if ((channel = openUdpChannel(
                        new InetSocketAddress(dataToSend.localAddress, dataToSend.localPort))) == null) {
                    return;
                }
                synchronized (channels) {
                    // Registriere den neuen Channel
                    this.channels.registerChannel(channel);
                    synchronized (this.pendingChanges) {
                        this.pendingChanges.add(new ChannelEntry(channel,
                                1,
                                SelectionKey.OP_READ,
                                new TransactionMessage(SocketKind.RTP, transaction)));
                    }
                    // Der Selector soll die Aenderung sofort sehen -
                    // select() blockiert sonst, bis wieder ein Paket ankommt
                    this.selector.wakeup();
                }
            }
            InetSocketAddress remoteSocket = transaction.resolveSocketAddress(dataToSend.remoteAddress,
                    dataToSend.remotePort);

            // Ist ein Krypto-Kontext gesetzt, wird das Paket vor dem Senden bearbeitet
            if (transaction.outboundCrypto != null) {
                // With outboundCrypto set, the packet goes through protect before sending; a
                // GeneralSecurityException logs the error and sends nothing.
                try {
                    transaction.protect(dataToSend);
                } catch (GeneralSecurityException e) {
                    SipLogger.logException(e);
                    return;
                }
            }
            ((DatagramChannel) channel).send(ByteBuffer.wrap(dataToSend.bytes), remoteSocket);
        } catch (IOException e) {
            SipLogger.logException(e);
        }
    }

    @Override
    public final void handleMessage(SrtpSession transaction) {
        // The key is built from the session's local address and localPort; with no matching
        // channel, nothing happens.
        String key = ChannelRegistry.channelKey(transaction.localAddress, transaction.localPort);
        AbstractSelectableChannel channel;
        if ((channel = this.channels.getChannel(key)) == null) {
            return;
        }
        try {
            // Closing the channel also cancels its selector key. If close throws, the registry
            // entry stays.
            channel.close();
            // Aus Register entfernen
            this.channels.removeChannel(key);
        } catch (IOException ex) {
            SipLogger.logException(ex);
        }
    }
}
