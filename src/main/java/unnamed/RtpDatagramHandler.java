/*
 * Reads the RTP datagrams of one media channel of the TLS transport when the registrar reports
 * it readable, then asks for read readiness again. Each datagram is echoed or handed to the audio
 * receiver, and its RTP header feeds the statistics of the call found by the sender's address,
 * which is marked active; NetworkCore hands its datagrams to the same receive.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

final class RtpDatagramHandler implements ReadyHandler
{
    private final DatagramChannel channel;
    private final ChannelRegistrar selector;
    private final TransactionMessage transaction;
    private final ByteBuffer buffer = ByteBuffer.allocate(2048);

    RtpDatagramHandler(DatagramChannel channel, ChannelRegistrar selector, TransactionMessage transaction)
    {
        this.channel = channel;
        this.selector = selector;
        this.transaction = transaction;
    }

    @Override
    public final void onReadReady()
    {
        try
        {
            // At most 64 datagrams a time, as the SIP channels; any left make the channel ready
            // again.
            SocketAddress peer;
            for (int count = 0; count < 64 && (peer = this.channel.receive(this.buffer.clear())) != null; count++)
            {
                this.buffer.flip();
                try
                {
                    receive(this.channel, this.buffer, peer, this.transaction);
                }
                catch (IOException exception)
                {
                    // A failed send loses this datagram only; on a closed channel the next
                    // receive throws and ends below.
                    logFailure(exception);
                }
            }
            this.selector.register(this.channel, SelectionKey.OP_READ);
        }
        catch (IOException exception)
        {
            // A channel closed by handleMessage ends here.
            logFailure(exception);
        }
    }

    /** Logs a failure of the channel while it is open; a closed channel is not logged. */
    private void logFailure(IOException exception)
    {
        if (this.channel.isOpen())
        {
            SipLogger.logThrottled("tls media " + exception.getClass().getName(), "Network: the media socket "
                    + this.channel.socket().getLocalSocketAddress() + " failed", exception);
        }
    }

    @Override
    public final void onWriteReady()
    {
    }

    /**
     * Handles one received RTP datagram, the packet's bytes from its position to its limit.
     */
    static void receive(DatagramChannel channel, ByteBuffer packet, SocketAddress peer, TransactionMessage transaction) throws IOException
    {
        long nowNanos = System.nanoTime();
        int length = packet.remaining();
        CallSession call = SocketManager.findProxy((InetSocketAddress) peer);
        // RTP version 2 with a whole header; the RTCP types 200 to 204 are left out.
        int markerAndType = length >= 12 ? packet.get(1) & 0xFF : 0;
        if (call != null && length >= 12 && (packet.get(0) & 0xC0) == 0x80 && (markerAndType < 200 || markerAndType > 204))
        {
            call.tracker.buffer.onRtpPacket(packet.getShort(2) & 0xFFFF, packet.getInt(4) & 0xFFFFFFFFL,
                    packet.getInt(8) & 0xFFFFFFFFL, markerAndType & 0x7F, nowNanos);
        }
        if (Settings.getInstance().rtpModes.contains(RtpMode.RTP_echo))
        {
            channel.send(packet, peer);
        }
        else
        {
            AudioStreamReceiver loader = Settings.getInstance().loader;
            if (loader != null)
            {
                byte[] bytes = new byte[length];
                packet.get(bytes);
                loader.receive(bytes, call != null ? call.rtpClient : transaction.srtpSession);
            }
        }
        if (call != null)
        {
            call.markActive();
        }
    }
}
