/*
 * Sets a DatagramChannel's receive and send buffers to a fixed request per kind of socket, then
 * reads back what the system granted. The first time a kind falls short, it logs a warning, with a
 * remedy on Linux; later shortfalls of that kind stay silent.
 */
package unnamed;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicBoolean;

// Asks for larger receive and send buffers on UDP sockets, and warns once per kind of socket
// when the system grants less than asked for.
public final class UdpBufferSizer
{
    /**
     * 8 MiB for SIP and, below, 256 KiB for media. The same size is asked for in both directions.
     */
    private static final int DEFAULT_SIP_BUFFER = 8 * 1024 * 1024;

    private static final int DEFAULT_MEDIA_BUFFER = 256 * 1024;

    private static final boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
    /**
     * One flag per kind of socket. compareAndSet lets exactly one caller log the warning,
     * whichever thread it runs on.
     */
    private static final AtomicBoolean sipBufferWarned = new AtomicBoolean();
    private static final AtomicBoolean mediaBufferWarned = new AtomicBoolean();

    public static void applySipBuffers(DatagramChannel channel)
    {
        setBuffers(channel, DEFAULT_SIP_BUFFER, "SIP socket", sipBufferWarned);
    }

    public static void applyMediaBuffers(DatagramChannel channel)
    {
        setBuffers(channel, DEFAULT_MEDIA_BUFFER, "media ports", mediaBufferWarned);
    }

    private static void setBuffers(DatagramChannel channel, int requested, String name, AtomicBoolean warned)
    {
        try
        {
            channel.setOption(StandardSocketOptions.SO_RCVBUF, requested);
            channel.setOption(StandardSocketOptions.SO_SNDBUF, requested);

            // Setting the option does not fail when the system caps the size, so the granted size
            // is only known by reading it back.
            int received = channel.getOption(StandardSocketOptions.SO_RCVBUF);
            int sent = channel.getOption(StandardSocketOptions.SO_SNDBUF);

            // Linux reports twice the size it grants, so the reading is compared with twice the
            // request there and halved for the warning.
            long minimum = (isLinux ? 2L * requested : requested);
            // The && evaluates compareAndSet only on a shortfall, so sockets that got their full
            // buffers never use up the single warning.
            if ((received < minimum || sent < minimum) && warned.compareAndSet(false, true))
            {
                // Example on Linux: a reading of 425984 bytes is halved to 212992 and logged as
                // 208 KB, against the 8192 KB asked for.
                int granted = isLinux ? Math.min(received, sent) / 2 : Math.min(received, sent);
            	String remedy = isLinux
                    ? " Linux limits it to net.core.rmem_max and wmem_max; to raise them: sudo sysctl -w net.core.rmem_max=16777216 net.core.wmem_max=16777216 (to keep it after a reboot, put net.core.rmem_max = 16777216 and net.core.wmem_max = 16777216 in /etc/sysctl.d/90-sip-capacity.conf)"
                    : " The system limits it.";
                SipLogger.logWarning("The " + name + " got UDP buffers of " + granted / 1024 + " KB, not the " + requested / 1024 + " KB asked for: under load the kernel drops the packets that do not fit, and the run report counts them (local.sipDrops, local.rtpDrops)." + remedy);
            }
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // A platform that does not allow sizing the buffers keeps its default ones.
            SipLogger.logFine("The UDP buffers of the " + name + " could not be set: " + e);
        }
    }
}
