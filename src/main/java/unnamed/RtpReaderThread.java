/*
 * A daemon thread that reads incoming RTP datagrams from the UDP channels registered on its own
 * selector and passes each one on. Other threads queue channels in pendingChanges, and the loop
 * registers them before each select, so whoever queues must also wake the selector. A datagram
 * goes to the per-port RtpPacketListener of the owning SocketManager if there is one. Otherwise it
 * is echoed or handed to the AudioStreamReceiver, and its RTP header feeds the statistics of the
 * call found by the peer address. Packet count and busy time are published once per select round
 * for sampleStats.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RtpReaderThread extends Thread {
    /**
     * Supplies the per-port listeners that take precedence over the normal echo, audio and
     * statistics path.
     */
    private final SocketManager owner;
    public final int readerId;
    /**
     * Opened in the constructor and closed only in the finally block of run; after that
     * registeredKeyCount reports 0.
     */
    final Selector selector;

    // Neue Channels werden hier vorgemerkt und beim naechsten Durchlauf
    // im passenden Thread registriert
    final List pendingChanges = new ArrayList();

    // Paketpuffer einmal reservieren statt pro Paket neu zu allozieren
    private final ByteBuffer packetBuffer = ByteBuffer.allocateDirect(2048);

    /**
     * Only sets the thread up and does not start it; daemon status keeps a reader blocked in
     * select from holding the JVM open.
     */
    RtpReaderThread(SocketManager owner, int readerId) throws IOException {
        this.owner = owner;
        this.readerId = readerId;
        selector = Selector.open();
        setName("RTP-Reader-" + readerId);
        setDaemon(true);
    }

    // Anzahl der aktuell bedienten Channels (registrierte Keys)
    public final int registeredKeyCount() {
        try {
            // keys() still holds cancelled keys until the next selection, so the count can briefly
            // exceed the channels actually served.
            return selector.keys().size();
        }
        catch (ClosedSelectorException e) {
            return 0;
        }
    }

    // Wieviele Pakete dieser Reader und ungefaehre Auslastung seit letztem Aufruf (fuer Statistiken)
    private volatile long packetCount;
    /**
     * Both counters are written only by the reader thread, once per select round, so sampleStats
     * sees values at most one round old.
     */
    private volatile long busyNanos;
    private final long startNanos = System.nanoTime();
    /**
     * Baseline of the previous sample; these fields are touched only inside the synchronized
     * sampleStats, never by run.
     */
    private long lastSampleNanos = startNanos;
    private long lastBusyNanos;
    private long lastPacketCount;

    /**
     * Returns busy percent, packets per second since the previous call, and the total packet
     * count. Example: 2 s since the last sample, 0.5 s more busy time and 100 more packets give
     * 25.0, 50.0 and the total. Busy time that exceeds the interval is capped at 100.
     */
    public final synchronized double[] sampleStats() {
        // Auslastung = Anteil der Zeit, die ausserhalb von select() mit dem Verarbeiten der Pakete verbracht wurde
        long now = System.nanoTime();
        long busy = busyNanos;
        long count = packetCount;
        long elapsed = now - lastSampleNanos;
        // A zero or negative interval yields 0 for both rates instead of an infinite or NaN value.
        double[] stats = new double[] { elapsed <= 0 ? 0 : Math.min(100, 100.0 * (busy - lastBusyNanos) / elapsed),
                                        elapsed <= 0 ? 0 : 1e9 * (count - lastPacketCount) / elapsed,
                                        count };

        // The baseline moves on every call, so each caller gets the rates since whoever sampled
        // last.
        lastSampleNanos = now;
        lastBusyNanos = busy;
        lastPacketCount = count;
        return stats;
    }

    // Wiederverwendete Puffer der Empfangsschleife: RTP-Header und die
    // vier daraus gelesenen Werte
    private final byte[] rtpHeader = new byte[12];
    /**
     * Filled by the header parse: [0] sequence number, [1] timestamp, [2] SSRC, [3] payload type.
     * The values are read only when that parse succeeded.
     */
    private final long[] rtcpValues = new long[4];

    // Keys mit Lesefehlern; ein erfolgreich gelesenes Paket entfernt den Eintrag
    private final Map pendingKeys = new HashMap();

    /**
     * Checked only before each select, so a reader blocked in select notices it only after a
     * wakeup or a closed selector.
     */
    volatile boolean stopped;

    // Hauptschleife : wartet auf Pakete, liest sie ein und dispatcht
    @Override
    public final void run() {
        // Local accumulators, copied to the volatile fields once per round so that there is no
        // volatile write for every packet.
        long packets = 0L;
        long busy = 0L;
        int i;

        try {
            while (!stopped && selector.isOpen()) {
                // Registrations happen here, between two selects, under the same lock the
                // producers hold while queuing. A channel queued while select blocks is therefore
                // picked up right after the next wakeup.
                synchronized (pendingChanges) {
                    for (ChannelEntry entry : (List<ChannelEntry>) pendingChanges) {
                        try {
                            // interestOps is used as the interest set and data as the attachment,
                            // which is later read back as the TransactionMessage of each packet.
                            entry.channel.register(selector, entry.interestOps, entry.data);
                        }
                        catch (ClosedChannelException | CancelledKeyException e) {
                            SipLogger.logFine("Dropped the registration of a closed media channel: " + e);
                        }
                    }

                    // Cleared after the loop, so entries whose channel had already closed are
                    // dropped rather than retried.
                    pendingChanges.clear();
                }

                // Blocks until a channel is readable or wakeup is called; time spent here does not
                // count as busy.
                selector.select();
                long busyStart = System.nanoTime();
                // Gibt es Pakete zu lesen?
                SelectionKey selectionKey;
                Iterator selectedKeys = selector.selectedKeys().iterator();

                while (selectedKeys.hasNext()) {
                    selectionKey = (SelectionKey) selectedKeys.next();
                    // Removed at once, because the selector never clears its selected set itself;
                    // a key left there would be handled again after the next select.
                    selectedKeys.remove();

                    if (selectionKey.isValid() && selectionKey.isReadable()) {
                        try {
                            DatagramChannel selectedKey = (DatagramChannel) selectionKey.channel();

                            // Attachment, das bei der Registrierung am Channel hinterlegt wurde
                            TransactionMessage transaction = (TransactionMessage) selectionKey.attachment();
                            // Paket einlesen – nur wenn wirklich Daten ankamen
                            this.packetBuffer.clear();

                            SocketAddress peerAddress;
                            boolean readable;

                            // A channel registered with a selector is non-blocking, so receive
                            // returns null when no datagram is waiting; such a key counts no
                            // packet.
                            if ((peerAddress = selectedKey.receive(this.packetBuffer)) == null)
                                readable = false;
                            else {
                                this.packetBuffer.flip();

                                int packetLength = packetBuffer.remaining();

                                RtpPacketListener channel;

                                // Paket an einen Processor-Listener weitergeben?
                                if (!owner.listeners.isEmpty()
                                        && ((channel = owner.getListener(selectedKey.socket().getLocalPort())) != null)) {
                                    // With a listener for the channel's local port, the packet is
                                    // copied out and given only to that listener: no echo, no
                                    // audio receiver and no call statistics.
                                    byte[] bytes = new byte[packetLength];
                                    this.packetBuffer.get(bytes);
                                    channel.onPacket(bytes, packetLength);
                                }

                                else {
                                    long nowNanos = System.nanoTime();
                                    boolean hasRtcp;
                                    // At most 12 bytes are taken. A shorter packet leaves copied
                                    // below 12 and fails the header check.
                                    int copied = Math.min(this.rtpHeader.length, packetLength);

                                    // Absolute get: the buffer position stays at 0, so the echo or
                                    // the full copy below still sees the whole packet.
                                    this.packetBuffer.get(0, this.rtpHeader, 0, copied);
                                    byte[] headerBytes = this.rtpHeader;
                                    long[] resultBuffer = this.rtcpValues;
                                    boolean matches;

                                    // RTP Version 2 mit vollstaendigem Header; RTCP-Typen 200-204 ausgenommen
                                    if (!((copied < 12) || ((headerBytes[0] & 0xC0) != 0x80))) {
                                        // i keeps the payload type without the marker bit, while
                                        // markerAndType keeps the whole byte so that 200 to 204
                                        // can be excluded. Example: 0xC8 is 200 and is skipped;
                                        // 0x80 passes with payload type 0.
                                        i = headerBytes[1] & 0x7F;
                                        int markerAndType = headerBytes[1] & 0xFF;

                                        if ((markerAndType < 200) || (markerAndType > 204)) {
                                            // Timestamp and SSRC are unsigned 32-bit big-endian
                                            // values. Their top byte is widened to long before the
                                            // shift, so values at or above 2^31 stay positive.
                                            resultBuffer[0] = (headerBytes[2] & 0xFF) << 8 | headerBytes[3] & 0xFF;
                                            resultBuffer[1] = ((long) (headerBytes[4] & 0xFF)) << 24 | (headerBytes[5] & 0xFF) << 16 | (headerBytes[6] & 0xFF) << 8 | headerBytes[7] & 0xFF;
                                            resultBuffer[2] = ((long) (headerBytes[8] & 0xFF)) << 24 | (headerBytes[9] & 0xFF) << 16 | (headerBytes[10] & 0xFF) << 8 | headerBytes[11] & 0xFF;
                                            resultBuffer[3] = i;
                                            matches = true;

                                        }
                                        else
                                            matches = false;
                                    }
                                    else
                                        matches = false;

                                    // True only for a header that passed the check; otherwise
                                    // rtcpValues still holds an earlier packet's values and must
                                    // not be recorded.
                                    hasRtcp = matches;
                                    // The call is looked up by peer address, and an unknown sender
                                    // updates nothing.
                                    CallSession result = SocketManager.findProxy((InetSocketAddress) peerAddress);
                                    // Echo mode sends the datagram straight back to its sender and
                                    // skips the audio receiver.
                                    if (Settings.getInstance().rtpModes.contains(RtpMode.RTP_echo))
                                        selectedKey.send(this.packetBuffer, peerAddress);

                                    else {
                                        AudioStreamReceiver loader;
                                        if ((loader = Settings.getInstance().loader) != null) {
                                            byte[] bytes = new byte[packetLength];
                                            this.packetBuffer.get(bytes);
                                            // The call's session holds its SRTP keys; a media port
                                            // opened before the call had one has none attached.
                                            loader.receive(bytes, result != null ? result.rtpClient : transaction.srtpSession);
                                        }
                                    }

                                    // Statistik des zugehoerigen Calls fortschreiben
                                    // nowNanos was taken before the echo or audio handling, so the
                                    // recorded arrival time excludes that work.
                                    if (result != null) {
                                        if (hasRtcp)
                                            result.tracker.buffer.onRtpPacket((int) this.rtcpValues[0],
                                                    this.rtcpValues[1],
                                                    this.rtcpValues[2],
                                                    (int) this.rtcpValues[3],
                                                    nowNanos
                                            );
                                        // Any datagram from the call's peer keeps it active, even
                                        // one whose header was not recorded.
                                        result.markActive();
                                    }
                                }
                                readable = true;
                            }

                            if (readable)
                                ++packets;

                            // A successful read clears the error entry that handleIoError may have
                            // left for this key.
                            if (!pendingKeys.isEmpty())
                                pendingKeys.remove(selectionKey);

                        }

                        catch (IOException e) {
                            // Read or send failures go to SocketManager together with the shared
                            // pendingKeys map, and the loop continues with the next key.
                            SocketManager.handleIoError(selectionKey, e, pendingKeys);
                        }
                        catch (CancelledKeyException ignored) {
                        }
                        catch (RuntimeException e) {
                            // Schaedliche SIP/RTP-Daten duerfen den ganzen Lesethread nicht beenden
                            SipLogger.logThrottled("media reader " + e.getClass().getName(), getName() + ": a received RTP packet could not be handled", e);
                        }
                    }
                }

                // Only the time from the end of select to the end of this round is counted;
                // sampleStats reports this as busy.
                busy += (System.nanoTime() - busyStart);
                this.packetCount = packets;
                this.busyNanos = busy;
            }
        }
        catch (ClosedSelectorException e) {
            // Closing the selector from outside ends the thread here with only a fine-level log.
            SipLogger.logFine("The selector of " + getName() + " is closed, the thread ends");

        }
        catch (Throwable fatal) {
            // Der Thread ist keine separate Transaktion, deren Fehler nur sie
            // betreffen - er bedient alle Calls seines Prozessors. Schlaegt der
            // selector dauerhaft fehl, bleiben die RTP-Transaktionen sonst von nun
            // an stumm, ohne dass es irgendwo einen Hinweis gibt
            SipLogger.logErrorWithCause(getName() + " stops after an error, the RTP of its calls is no longer read", fatal);

        }
        finally {
            try {
                // Closing the selector deregisters every channel still registered, so none of them
                // is read by this thread any more.
                selector.close();
            }
            catch (IOException ignored) {
            }
        }
    }
}
