/*
 * Owns the sockets of the SIP transport. The constructor binds one listening UDP or TCP channel
 * for the configured transport, then starts a pool of RTP reader threads and one SelectorThread
 * that serves the SIP channels. Every channel is recorded in the ChannelRegistry. It is registered
 * with a selector only by queuing a ChannelEntry in that selector's pendingChanges list and waking
 * the selector, so registration runs on the selector's own thread. Outgoing UDP is sent at once on
 * the channel bound to the packet's local address. Outgoing TCP is queued in pendingWrites and
 * flushed by writePending when the key becomes writable, while incoming TCP text is kept per
 * channel in partialMessages until whole messages can be extracted. Locks are taken as registry
 * before pendingChanges, and pendingChanges before pendingWrites.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class handles the network connection of the SIP protocol.
 */
public final class SocketManager extends SipTransport {

    /**
     * All open socket channels.
     */
    private ChannelRegistry registry;
    /**
     * Requested changes waiting for the selector thread to process them.
     */
    List pendingChanges;
    /**
     * Output data messages waiting to be transmitted.
     */
    private Map pendingWrites;
    /**
     * A buffer for reading from sockets.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(2048);
    
    /**
     * The threads that read the RTP channels.
     */
    public RtpReaderThread[] rtpReaders = new RtpReaderThread[0];

    /**
     * The listeners that take the RTP of one local port, such as a video
     * receiver, in place of the echo, audio and statistics path.
     */
    final Map<Integer, RtpPacketListener> listeners = new ConcurrentHashMap<>();

    /**
     * Gives the RTP arriving at the local port to the listener.
     *
     * @param port     the local RTP port.
     * @param listener the listener of the port.
     */
    public final void addListener(final int port, final RtpPacketListener listener) {
        listeners.put(port, listener);
    }

    /**
     * Returns the RTP of the local port to the normal path.
     *
     * @param port the local RTP port.
     */
    public final void removeListener(final int port) {
        listeners.remove(port);
    }

    /**
     * Returns the listener of the local port, or null.
     *
     * @param port the local RTP port.
     */
    final RtpPacketListener getListener(final int port) {
        return listeners.get(port);
    }

    /**
     * Reassembles incoming SIP messages that arrive in TCP fragments.
     */
    private Map partialMessages;

    /**
     * The thread that serves the SIP channels.
     */
    SelectorThread selectorThread;

    /**
     * Creates a new connector to a SIP stack at the given address and port.
     * This will listen for incoming messages at the same port too.
     *
     * @param localAddress the local address to use.
     * @param localPort    the local port the socket should listen at.
     */
    public SocketManager(final InetAddress localAddress,
            final int localPort) {
        super(localAddress, localPort);
        pendingChanges = new LinkedList();
        pendingWrites = new HashMap();
        partialMessages = new HashMap();
        // The registry is created before any socket opens, because the bind failure path below
        // calls close(), which closes everything held in the registry.
        registry = new ChannelRegistry();
        try {
            /*
             * Create the selector
             */
            selector = SelectorProvider.provider().openSelector();
        } catch (IOException exception) {
            SipLogger.logErrorWithCause(
                    "Cannot open a selector for the SIP socket", exception);
            // On a selector failure the constructor returns early: no socket is bound and none of
            // the threads is started.
            return;
        }
        InetSocketAddress socketAddress =
                new InetSocketAddress(localAddress, localPort);
        try {
            // Only UDP and TCP open a listening channel; with any other transport setting the
            // constructor still goes on and starts the threads.
            if (Settings.getInstance().transport == TransportType.UDP) {
                /*
                 * Create a new non-blocking socket channel
                 */
                DatagramChannel channel = DatagramChannel.open();
                // The marking and the non-blocking mode are set before the bind; a channel must be
                // non-blocking before it can be registered with a selector.
                DscpMarker.applySipDscp(channel);
                channel.configureBlocking(false);
                /*
                 * Bind the server socket
                 */
                channel.socket().setReuseAddress(true);
                UdpBufferSizer.applySipBuffers(channel);
                try {
                    channel.socket().bind(socketAddress);
                } catch (IOException bindFailure) {
                    channel.close();
                    throw bindFailure;
                }
                // The bound port is read back, so a requested port of 0 becomes the port the
                // system picked, and that port is what the log line below reports.
                this.localPort = channel.socket().getLocalPort();
                // The registry entry and the queued read registration are made under both locks,
                // nested in the same order that the other methods use.
                synchronized (registry) {
                    registry.registerChannel(channel);
                    synchronized (pendingChanges) {
                        pendingChanges.add(new ChannelEntry(channel,
                                1, SelectionKey.OP_READ,
                                new TransactionMessage(SocketKind.SIP, null)));
                    }
                }
            } else if (Settings.getInstance().transport == TransportType.TCP) {
                /*
                 * Create a new non-blocking socket channel
                 */
                ServerSocketChannel channel = ServerSocketChannel.open();
                channel.configureBlocking(false);
                /*
                 * Bind the server socket
                 */
                channel.socket().setReuseAddress(true);
                try {
                    channel.socket().bind(socketAddress);
                } catch (IOException bindFailure) {
                    channel.close();
                    throw bindFailure;
                }
                synchronized (registry) {
                    registry.registerChannel(channel);
                    synchronized (pendingChanges) {
                        pendingChanges.add(new ChannelEntry(channel,
                                1, SelectionKey.OP_ACCEPT,
                                new TransactionMessage(SocketKind.SIP, null)));
                    }
                }
            }
        } catch (IOException exception) {
            close();
            SipLogger.logErrorWithCause("Cannot open the SIP "
                    + Settings.getInstance().transport + " socket on "
                    + localAddress + ":" + localPort, exception);
            return;
        }
        SipLogger.logInfo("SIP " + Settings.getInstance().transport
                + " socket is open on "
                + (localAddress + ":" + this.localPort));
        // A wakeup issued before any select makes the next select return at once, so the queued
        // listening channel is registered on the selector thread's first pass.
        selector.wakeup();
        closed = false;
        listener = null;
        initialized = false;
        /*
         * Several read threads serve the RTP of the calls, so the read of
         * the media never waits for the SIP processing.
         */
        int rtpReaderCount = Settings.getInstance().rtpThreads;
        // A setting of zero or less picks half the processors, clamped to 1..16. For example, 12
        // processors give 6 readers, 1 processor gives 1/2 = 0 which is raised to 1, and 40
        // processors are capped at 16.
        if (rtpReaderCount <= 0) {
            rtpReaderCount =
                    Math.max(1, Math.min(16,
                            Runtime.getRuntime().availableProcessors() / 2));
        }
        List readers = new ArrayList();
        for (int index = 0; index < rtpReaderCount; index++) {
            // A reader whose selector cannot be opened is skipped, so rtpReaders can end up
            // shorter than rtpReaderCount, or even empty.
            try {
                RtpReaderThread reader = new RtpReaderThread(this, index);
                reader.start();
                readers.add(reader);
            } catch (IOException exp) {
                SipLogger.logErrorWithCause(
                        "Cannot open a selector for RTP reader " + index, exp);
            }
        }
        rtpReaders = (RtpReaderThread[]) readers.toArray(new RtpReaderThread[0]);
        SipLogger.logInfo("RTP is read by " + rtpReaders.length + (rtpReaders.length == 1 ? " thread" : " threads")
                + ", SIP by a thread of its own");
        /*
         * Create a single thread to serve the SIP channels
         */
        selectorThread = new SelectorThread(this);
        selectorThread.start();
        UdpDropMonitor.startSampler(this);
    }

    /**
     * Adds a channel to the reading. An RTP datagram channel is given to the
     * read thread of its port, so the read of the media never blocks on the
     * SIP processing.
     *
     * @param channel     the channel to add.
     * @param transaction the origin of the channel.
     */
    private void addChannel(final AbstractSelectableChannel channel,
            final TransactionMessage transaction) {
        // Only RTP datagram channels go to a reader thread; SIP channels and TCP channels are
        // queued on the manager's own selector.
        if (transaction.kind == SocketKind.RTP
                && channel instanceof DatagramChannel) {
            if (rtpReaders.length == 0) {
                /*
                 * Without a reader thread the RTP of the calls is not read.
                 */
                SipLogger.logRepeatedWarning("no-rtp-reader", "No RTP reader "
                        + "could be started: the RTP of the calls is not read");
                // The channel stays in the registry but is never registered with any selector, so
                // nothing is read from it.
                return;
            }
            int port = ((DatagramChannel) channel)
                    .socket().getLocalPort();
            RtpReaderThread reader =
                    rtpReaders[(port >>> 1) % rtpReaders.length];
            synchronized (reader.pendingChanges) {
                reader.pendingChanges.add(new ChannelEntry(channel,
                        1, SelectionKey.OP_READ,
                                transaction));
            }
            // The reader's selector is woken, not the manager's, because only the reader's thread
            // registers the channel.
            reader.selector.wakeup();
            return;
        }
        synchronized (pendingChanges) {
            pendingChanges.add(new ChannelEntry(channel,
                    1, SelectionKey.OP_READ,
                    transaction));
        }
        selector.wakeup();
    }

    /**
     * Returns all the keys of the open channels.
     */
    final Set channelKeys() {
        /*
         * Return all the registered channels
         */
        return new HashSet(
                registry.channels.keySet());
    }

    /**
     * A selector, used to find out which sockets to read next.
     */
    Selector selector;
    /**
     * Is the socket closed?
     */
    volatile boolean closed;

    /**
     * Handles an incoming connection from a channel.
     *
     * @param key the key with an incoming connection.
     * @throws IOException in case the network fails.
     */
    final void acceptConnection(final SelectionKey key) throws IOException {
        // With UDP there is no server channel to accept from, so nothing is done.
        if (Settings.getInstance().transport == TransportType.UDP) {
            return;
        }
        /*
         * Connects to a Socket. For a server, this will be the socket of
         * a client.
         */
        SocketChannel accepted =
                ((ServerSocketChannel) key.channel()).accept();
        DscpMarker.applySipDscp(accepted);
        // The accepted channel must be non-blocking before its queued registration, which the
        // selector thread carries out.
        accepted.configureBlocking(false);
        /*
         * Register the new SocketChannel with our Selector, indicating
         * we'd like to be notified when there's data waiting to be read
         */
        synchronized (registry) {
            registry.registerChannel(accepted);
            synchronized (pendingChanges) {
                pendingChanges.add(new ChannelEntry(accepted,
                        1, SelectionKey.OP_READ,
                        new TransactionMessage(SocketKind.SIP, null)));
            }
            selector.wakeup();
        }
    }

    /**
     * Connects a new channel to a remote host.
     *
     * @param host the hostname to connect to.
     * @param port the port at the remote host.
     * @return the resulting channel.
     */
    private SocketChannel connectTcp(final InetAddress host, final int port) {
        // connect is called while the channel is still blocking, so it returns only once the
        // connection is made or it throws. The channel is switched to non-blocking only after
        // that.
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            SocketChannel channel = SocketChannel.open();
            DscpMarker.applySipDscp(channel);
            /*
             * Connect while the channel is still blocking, then switch it to
             * non-blocking.
             */
            try {
                channel.connect(address);
            } catch (IOException connectFailure) {
                channel.close();
                throw connectFailure;
            }
            channel.configureBlocking(false);
            /*
             * Allow for fast recovery if the remote host goes down and then
             * comes up again.
             */
            channel.socket()
                .setReuseAddress(true);
            synchronized (registry) {
                registry.registerChannel(channel);
                synchronized (pendingChanges) {
                    // The channel is registered for OP_WRITE rather than OP_CONNECT because it is
                    // already connected; its first writable event lets writePending flush the data
                    // that handlePacket queues.
                    pendingChanges.add(new ChannelEntry(channel,
                        1, SelectionKey.OP_WRITE,
                        new TransactionMessage(SocketKind.SIP, null)));
                }
                selector.wakeup();
            }
            return channel;
        } catch (IOException exception) {
            /*
             * Log the failure; the caller gets no channel.
             */
            SipLogger.logErrorWithCause("Cannot connect a TCP channel to "
                    + host + ":" + port, exception);
            return null;
        }
    }

    /**
     * Finishes an open connection.
     *
     * @param channel the key to finish.
     */
    final void finishConnect(final SelectionKey channel) {
        /*
         * Get channel that's been connected to
         */
        SocketChannel tcpChannel =
                (SocketChannel) channel.channel();
        try {
            /*
             * Finish the connection
             */
            tcpChannel.finishConnect();
        } catch (IOException exp) {
            SipLogger.logErrorWithCause("The TCP connection to "
                    + tcpChannel.socket()
                    .getRemoteSocketAddress()
                    + " could not be completed", exp);
            /*
             * Indicate we're no longer interested in I/O on this key
             */
            channel.cancel();
            return;
        }
        /*
         * We're no longer interested in connect events. From now on we
         * are interested in writing the queued data.
         */
        channel.interestOps(SelectionKey.OP_WRITE);
        selector.wakeup();
    }

    /**
     * Searches for the proxy for the call with the given RTP socket address.
     *
     * @param local the address for the call.
     * @return the found proxy.
     */
    static CallSession findProxy(final InetSocketAddress local) {
        // Returns null when no handler is configured or the handler has no call table yet.
        CallHost core = Settings.getInstance().handler;
        if (core == null || core.getCallTable() == null) {
            return null;
        }
        return core.getCallTable().findByAddress(local);
    }

    /**
     * Reads from the given key with the channel and parses incoming messages.
     *
     * @param channel the channel to read
     * @throws IOException in case receiving fails.
     */
    final void readFrom(final SelectionKey channel) throws IOException {
        /*
         * UDP does not have a connection and can be polled
         */
        if (channel.channel() instanceof DatagramChannel) {
            // Each readable event drains at most 64 datagrams, then returns so the other selected
            // keys are served; any datagrams left make the key ready again.
            DatagramChannel udpChannel =
                    (DatagramChannel) channel.channel();
            /*
             * Read up to 64 datagrams, each into an array of its own.
             */
            for (int messages = 0; messages < 64; messages++) {
                // readBuffer holds 2048 bytes, and receive silently drops whatever part of a
                // longer datagram does not fit.
                readBuffer.clear();
                SocketAddress peer = udpChannel.receive(readBuffer);
                // On a non-blocking channel, receive returns null once no datagram is waiting,
                // which ends the drain early.
                if (peer == null) {
                    break;
                }
                readBuffer.flip();
                // Each datagram is copied into its own array because readBuffer is reused for the
                // next receive.
                byte[] received = new byte[readBuffer.remaining()];
                readBuffer.get(received);
                SipPacket packet =
                        new SipPacket(peer, received);
                logReceived(packet);
                listener.onPacket(
                        packet);
            }
            return;
        }
        // TCP reads hold the manager's monitor, the same lock handlePacket takes for its TCP
        // branch.
        synchronized (this) {
        /*
         * Read data from a non-blocking socket channel
         */
        AbstractSelectableChannel channelInstance =
                (AbstractSelectableChannel) channel.channel();
        SocketChannel tcpChannel = (SocketChannel) channel.channel();
        int read;
        readBuffer.clear();
        try {
            // read returns -1 at end of stream. The flip then leaves nothing to decode, and the -1
            // is handled after this block.
            read = tcpChannel.read(readBuffer);
            SocketAddress peer =
                    tcpChannel.getRemoteAddress();
            readBuffer.flip();
            CharBuffer characters =
                    StandardCharsets.ISO_8859_1.decode(readBuffer);
            /*
             * The characters may arrive fragmented, so keep them until a
             * whole SIP message has come.
             */
            StringBuilder builder =
                    (StringBuilder) partialMessages.get(tcpChannel);
            // The first fragment on a channel starts its builder; later fragments are appended to
            // it.
            if (builder == null) {
                builder = new StringBuilder(characters);
                partialMessages.put(tcpChannel, builder);
            } else {
                builder.append(characters);
            }
            SipPacket packet;
            String message;
            // The loop runs while extractMessage yields a message, so several messages arriving in
            // one read are each delivered.
            while ((message = extractMessage(builder)) != null) {
                /*
                 * Hand every complete message to the listener.
                 */
                packet = new SipPacket(peer,
                        message.getBytes(StandardCharsets.ISO_8859_1));
                logReceived(packet);
                listener.onPacket(packet);
            }
            // Once more than 65536 characters (equal to bytes with this charset) are still
            // buffered, the partial text is discarded and the connection is dropped.
            if (builder.length() > 65536) {
                /*
                 * The message has grown too big, so close the connection
                 * instead of growing the buffer forever.
                 */
                SipLogger.logSevere("Incoming SIP message from " + peer
                        + " exceeds " + 65536
                        + " bytes; closing the connection");
                partialMessages.remove(tcpChannel);
                channel.cancel();
                tcpChannel.close();
                return;
            }
        } catch (IOException exp) {
            // Failures from either read or getRemoteAddress end up here; the channel's buffered
            // text is discarded and its key and channel are closed.
            SipLogger.logWarning("The TCP connection with " + tcpChannel
                    + " was lost: " + exp);
            partialMessages.remove(tcpChannel);
            channel.cancel();
            tcpChannel.close();
            return;
        }
        // End of stream is checked only after any text already buffered has been offered to
        // extractMessage.
        if (read == -1) {
            /*
             * The remote entity shut the socket down cleanly, so close it
             * on our end too.
             */
            partialMessages.remove(tcpChannel);
            channel.channel().close();
            channel.cancel();
            return;
        }
        }
    }

    /**
     * Tries to write all queued data to the channel.
     *
     * @param channel the channel to write the data to.
     * @throws IOException in case writing fails.
     */
    final void writePending(final SelectionKey channel) throws IOException {
        // Called when a key is writable; it writes queued buffers in order from the head of the
        // channel's list.
        SocketChannel tcpChannel = (SocketChannel) channel.channel();
        /*
         * Write until there's not more data
         */
        synchronized (pendingWrites) {
            List<ByteBuffer> queue;
            queue = (List<ByteBuffer>) pendingWrites.get(tcpChannel);
            // A new connection may become writable before its queue exists; OP_WRITE stays set so
            // the key is reported again once data is queued.
            if (queue == null) {
                return;
            }
            while (!queue.isEmpty()) {
                ByteBuffer buffer;
                buffer = (ByteBuffer) queue.get(0);
                // A non-blocking write may send only part of the buffer and advances its position
                // by what was sent.
                tcpChannel.write(buffer);
                // The partly written buffer stays at the head with its position advanced, so the
                // next writable event continues where this one stopped.
                if (buffer.remaining() > 0) {
                    /*
                     * The writing did not finish, we need to write again
                     */
                    break;
                }
                queue.remove(0);
            }
            // OP_WRITE stays set while data is left, so the selector reports the key again; only
            // an empty queue returns the key to reading.
            if (queue.isEmpty()) {
                /*
                 * We wrote all pending data, so now we are only interested
                 * in reading
                 */
                channel.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    /**
     * Closes all channels.
     */
    @Override
    public final void close() {
        super.close();
        try {
            // The flag ends the selector thread's loop once the wakeup below makes select return.
            closed = true;
            UdpDropMonitor.stopSampler(this);
            for (RtpReaderThread reader : rtpReaders) {
                // Each reader is flagged as stopped and its selector is woken so it notices the
                // flag.
                reader.stopped = true;
                reader.selector.wakeup();
            }
            // Every channel in the registry is closed.
            registry.closeAll();
            selector.wakeup();
        } catch (Exception exp) {
            SipLogger.logException(exp);
        }
        // initialized is set even when one of the steps above threw, since that exception is only
        // logged.
        initialized = true;
    }

    /**
     * Opens a new channel at the given local address and port to listen for
     * and send RTP or SIP.
     *
     * @param packet The first packet of the new channel.
     * @return the new channel.
     * @throws IOException in case opening the socket fails.
     */
    private DatagramChannel openRtpChannel(final SipPacket packet)
            throws IOException {
        /*
         * Create a new datagram channel to listen for incoming data and send
         * outgoing data to.
         */
        InetSocketAddress socketAddress =
                new InetSocketAddress(packet.localAddress, packet.localPort);
        DatagramChannel udpChannel = DatagramChannel.open();
        // packet.sent chooses both the RTP or SIP marking and buffer sizes here, and the
        // SocketKind the channel is queued with below.
        if (packet.sent) {
            DscpMarker.applyRtpDscp(udpChannel);
            /*
             * Media sockets get the media buffer sizes.
             */
            UdpBufferSizer.applyMediaBuffers(udpChannel);
        } else {
            DscpMarker.applySipDscp(udpChannel);
            UdpBufferSizer.applySipBuffers(udpChannel);
        }
        udpChannel.configureBlocking(false);
        /*
         * Bind the server socket
         */
        udpChannel.socket()
            .setReuseAddress(true);
        try {
            udpChannel.socket().bind(socketAddress);
        } catch (IOException bindFailure) {
            udpChannel.close();
            throw bindFailure;
        }
        // The registry lock is held while addChannel queues the registration, keeping the
        // registry-before-pendingChanges order.
        synchronized (registry) {
            registry.registerChannel(udpChannel);
            addChannel(udpChannel, new TransactionMessage(
                    packet.sent ? SocketKind.RTP : SocketKind.SIP, null));
        }
        return udpChannel;
    }

    /**
     * Sends the given packet to the given entity.
     *
     * @param packet the packet to send.
     */
    @Override
    public final void handlePacket(final SipPacket packet) {
        // UDP packets go out on the channel bound to the packet's local address and port, found or
        // created here.
        if (Settings.getInstance().transport == TransportType.UDP) {
            SipPacket udpPacket =
                    packet;
            DatagramChannel udpChannel = (DatagramChannel) registry
                .getChannelByAddress(udpPacket.localAddress,
                        udpPacket.localPort);
            try {
                if (udpChannel == null) {
                    // The lookup is repeated under the monitor, so two threads sending from the
                    // same new local port open only one channel between them.
                    synchronized (this) {
                        /*
                         * Another message may be written to the same socket
                         * address just now. In this case there is an open
                         * channel already.
                         */
                        udpChannel = (DatagramChannel) registry
                        .getChannelByAddress(udpPacket.localAddress,
                                udpPacket.localPort);
                        if (udpChannel == null) {
                            udpChannel = openRtpChannel(udpPacket);
                        }
                    }
                }
                applyLocalPort(udpPacket);
                logSent(udpPacket);
                udpChannel.send(ByteBuffer.wrap(udpPacket.bytes), new InetSocketAddress(
                    udpPacket.remoteAddress, udpPacket.remotePort));
            } catch (IOException forwarded) {
                // String.valueOf turns a null message into "null", so the contains check cannot
                // throw.
                String hint = String.valueOf(forwarded.getMessage()).contains(
                        "No buffer space") ? " - the network of this "
                        + "computer cannot send more (fewer calls, or a "
                        + "security or VPN filter on it slows its network down)"
                        : "";
                SipLogger.logThrottled(
                        "UDP send " + forwarded.getClass().getName() + " "
                        + forwarded.getMessage(), "Cannot send "
                        + udpPacket.bytes.length + " bytes by UDP to " + udpPacket.remoteAddress + ":" + udpPacket.remotePort
                        + " from " + udpPacket.localAddress
                        + ":" + udpPacket.localPort + hint, forwarded);
            }
            return;
        }
        // TCP channels are looked up by the remote address and port, unlike the UDP branch above,
        // which uses the local ones.
        synchronized (this) {
            SocketChannel tcpChannel =
                    (SocketChannel) registry
            .getChannelByAddress(packet.remoteAddress, packet.remotePort);
            if (tcpChannel == null) {
                // A new connection is already queued for OP_WRITE by connectTcp, so no interest
                // change is queued for it here.
                tcpChannel = connectTcp(packet.remoteAddress, packet.remotePort);
                // A refused connect is already logged; the message is dropped.
                if (tcpChannel == null) {
                    return;
                }
            } else if (tcpChannel.socket().isConnected()) {
                /*
                 * Ask the selector to write the queued data
                 */
                synchronized (pendingChanges) {
                    pendingChanges.add(new ChannelEntry(tcpChannel,
                        2, SelectionKey.OP_WRITE, null));
                }
            }
            synchronized (pendingChanges) {
                synchronized (pendingWrites) {
                    List queue = (List) pendingWrites.get(tcpChannel);
                    if (queue == null) {
                        queue = new ArrayList();
                        pendingWrites.put(tcpChannel, queue);
                    }
                    try {
                        // applyPort is given the local port of the TCP channel and runs before the
                        // bytes are wrapped. If the local address cannot be read, the packet is
                        // not queued, yet the wakeup and the sent log below still run.
                        applyPort(packet, ((InetSocketAddress) tcpChannel.getLocalAddress()).getPort());
                        queue.add(ByteBuffer.wrap(packet.bytes));
                    } catch (IOException exeption) {
                        SipLogger.logException(exeption);
                    }
                }
            }
            // The wakeup lets the selector thread apply the queued interest change before it
            // blocks again.
            selector.wakeup();
            logSent(packet);
        }
    }

    /**
     * Opens the RTP channel at the given local port unless it is open
     * already.
     *
     * @param localPort the local port to open.
     */
    @Override
    public final void onIdle(final int localPort) {
        // Nothing is done when a channel is already open on this local port.
        if (registry.getChannelByAddress(localAddress,
                localPort) != null) {
            return;
        }
        DatagramChannel udpChannel = openUdpChannel(
                new InetSocketAddress(localAddress, localPort));
        // When openUdpChannel gives no channel, the port is left unopened.
        if (udpChannel == null) {
            return;
        }
        // The channel is queued as RTP, so addChannel gives it to the reader chosen by its port.
        synchronized (registry) {
            registry.registerChannel(udpChannel);
            addChannel(udpChannel,
                new TransactionMessage(SocketKind.RTP, null));
        }
    }

    /**
     * The consecutive read errors of the media channels. Over the limit a
     * broken channel is no longer read.
     */
    final Map readErrors = new HashMap();

    /**
     * Handles an error while using the given selection key. The errors of
     * the media are counted and cut off, everything else is only logged.
     *
     * @param key the key that failed.
     * @param exp the thrown exception.
     * @param failures the consecutive errors of the media channels.
     */
    static void handleIoError(final SelectionKey key, final IOException exp,
            final Map failures) {
        // A key counts as media only when its attachment is a TransactionMessage of kind RTP;
        // every other key is treated as SIP.
        boolean media = key.attachment() instanceof TransactionMessage
                && ((TransactionMessage) key.attachment()).kind
                == SocketKind.RTP;
        // Only datagram channels report their local address; for other channels the log shows "?".
        String port = "?";
        if (key.channel() instanceof DatagramChannel) {
            port = String.valueOf(((DatagramChannel) key.channel()).socket()
                    .getLocalSocketAddress());
        }
        SipLogger.logThrottled("channel " + (media ? "RTP" : "SIP") + " "
                + exp.getClass().getName() + " " + exp.getMessage(),
                "Network: the " + (media ? "media" : "SIP") + " socket " + port
                + " failed", exp);
        // SIP errors are only logged and are never counted.
        if (!media) {
            return;
        }
        Integer previous = (Integer) failures.get(key);
        // The count starts at 1 for a key with no entry. The caller removes the entry after a
        // successful read, so only failures in a row add up.
        int count = previous == null ? 1 : previous.intValue() + 1;
        // On the 100th failure in a row the key is cancelled and its entry removed. The selector
        // then stops reporting the channel, but the channel itself is not closed here.
        if (count >= 100) {
            /*
             * A broken channel fails continuously and fills the log with its
             * endless errors, so it is no longer read.
             */
            failures.remove(key);
            key.cancel();
            SipLogger.logWarning("Network: the media socket " + port + " "
                    + "failed " + count + " times in a row, it is no longer "
                    + "read");
            return;
        }
        failures.put(key, count);
    }

    /**
     * Sends the payload of a session.
     *
     * @param packet The packet from the sender.
     * @param session The session for the packet.
     */
    @Override
    public final void processPacket(final SipPacket packet,
            final SrtpSession session) {
        try {
            DatagramChannel udpChannel =
                    (DatagramChannel) registry
                            .getChannelByAddress(
                            packet.localAddress, packet.localPort);
            // The first packet sent from a local port opens the channel, queues it for reading
            // with this session attached, and is then sent on it.
            if (udpChannel == null) {
                /*
                 * A first packet from the specified local port. Open now the
                 * channel and send this packet at once.
                 */
                udpChannel = openUdpChannel(
                        new InetSocketAddress(packet.localAddress, packet.localPort));
                if (udpChannel == null) {
                    return;
                }
                synchronized (registry) {
                    registry.registerChannel(udpChannel);
                    addChannel(udpChannel,
                        new TransactionMessage(SocketKind.RTP, session));
                }
            }
            // The destination comes from the session rather than straight from the packet's remote
            // address and port.
            InetSocketAddress remote = session.resolveSocketAddress(
                    packet.remoteAddress, packet.remotePort);
            // When the session has outbound crypto the packet is protected before it is sent; a
            // security failure is logged and the packet is dropped.
            if (session.outboundCrypto != null) {
                try {
                    session.protect(packet);
                } catch (GeneralSecurityException exp) {
                    SipLogger.logException(exp);
                    return;
                }
            }
            udpChannel.send(ByteBuffer.wrap(packet.bytes), remote);
        } catch (IOException exception) {
            SipLogger.logException(exception);
        }
    }

    /**
     * Closes the channel of the given session.
     *
     * @param session the session to process.
     */
    @Override
    public final void handleMessage(final SrtpSession session) {
        // The channel is found by the registry key built from the session's localAddress and
        // localPort.
        AbstractSelectableChannel ending =
                registry.getChannel(ChannelRegistry.channelKey(
                session.localAddress, session.localPort));
        /*
         * Close the current channel
         */
        if (ending != null) {
            try {
                // The channel is closed before its registry entry is removed, so if close throws,
                // the entry stays in the registry.
                ending.close();
                registry.removeChannel(
                        ChannelRegistry.channelKey(session.localAddress, session.localPort));
            } catch (IOException exp) {
                SipLogger.logException(exp);
            }
        }
    }
}
