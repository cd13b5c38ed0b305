/*
 * Counts UDP packets the kernel dropped on a socket manager's sockets by reading the drops column
 * of the Linux /proc/net/udp and /proc/net/udp6 tables, and adds drops counted directly through
 * recordDrop. A DropSampler thread calls sampleDrops again and again. Each sample turns the
 * manager's channel keys into the hexadecimal address:port form those tables use and collects, by
 * inode, the drop counter of each matching row. Only the increase since the previous sample is
 * added, either to the recognized total or to the other total. The getters report totals relative
 * to baselines that resetDropCounters sets, so a reset never loses the raw counts.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts UDP packets dropped by the kernel on the sockets of a socket manager,
 * read from the drops column of /proc/net/udp and /proc/net/udp6.
 */
public final class UdpDropMonitor {
    
    private static final File[] procUdpFiles = {
        new File("/proc/net/udp"),
        new File("/proc/net/udp6")
    };
    /**
     * Atomic, so recordDrop needs no lock.
     */
    private static final AtomicLong dropCounter = new AtomicLong();
    /**
     * At most one sampler runs at a time; it is replaced and cleared only under the class lock.
     */
    private static DropSampler sampler;
    // Totals of drops on the local address of the manager and on its other sockets.
    private static long recognizedDrops;
    private static long otherDrops;
    // Values at the last reset of the counters.
    private static long dropCounterBaseline;
    private static long recognizedBaseline;
    private static long otherBaseline;
    /** Previous drop count of each socket, keyed by inode. */
    private static final Map<Long, Long> previousDropCounts = new HashMap<>();

    private UdpDropMonitor() {
    }

    /** Whether /proc/net/udp is readable. */
    public static boolean isProcNetReadable() {
        // Only the IPv4 table is checked here; parseProcUdp checks each file again before reading
        // it.
        return procUdpFiles[0].canRead();
    }

    /**
     * Counts one dropped UDP packet.
     */
    public static void recordDrop() {
        dropCounter.incrementAndGet();
    }

    public static synchronized long getRecognizedDrops() {
        // For example, recognizedDrops 50 with baseline 20, plus dropCounter 7 with baseline 2,
        // gives 35.
        return recognizedDrops - recognizedBaseline + dropCounter.get() - dropCounterBaseline;
    }

    public static synchronized long getOtherDrops() {
        return otherDrops - otherBaseline;
    }

    public static synchronized void resetDropCounters() {
        recognizedBaseline = recognizedDrops;
        otherBaseline = otherDrops;
        dropCounterBaseline = dropCounter.get();
    }

    /**
     * Starts sampling the drops of the given socket manager, stopping any
     * sampler that runs already.
     */
    static synchronized void startSampler(final SocketManager printer) {
        // Without /proc no sampler starts, and only recordDrop counts reach the totals.
        if (!isProcNetReadable()) {
            return;
        }
        if (sampler != null) {
            // The old thread takes no further sample: it exits when it next checks the flag, after
            // its current sleep.
            sampler.running = false;
        }
        sampler = new DropSampler(printer);
        sampler.start();
    }

    /**
     * Stops the sampler if it samples the given socket manager and takes a
     * last sample.
     * @param printer the same printer instance that was passed to startSampler
     */
    static void stopSampler(final SocketManager printer) {
        DropSampler toEnd;
        synchronized (UdpDropMonitor.class) {
            // The identity check means a stop for a manager that has since been replaced leaves
            // the new sampler running.
            if ((toEnd = sampler) == null || toEnd.source != printer) {
                return;
            }
            sampler = null;
        }
        toEnd.running = false;
        // The final sample runs after the class lock is released. sampleDrops takes parseLock and
        // then the class lock, so holding the class lock here would reverse that order.
        sampleDrops(printer);
    }

    /**
     * Serializes the samples.
     */
    private static final Object parseLock = new Object();

    static void sampleDrops(final SocketManager printer) {
        // Serializing samples keeps two of them from computing increases against the same
        // previousDropCounts.
        synchronized (parseLock) {
            updateDropCounts(printer);
        }
    }

    /**
     * Reads the drop counts of the manager's sockets and adds what has
     * increased since the previous sample to the totals.
     */
    private static void updateDropCounts(final SocketManager printer) {
        Set<String> remoteAddresses = new HashSet<>();
        for (String channelKey : (Set<String>) printer.channelKeys()) {
            String channelKeyString = stripScopeId(channelKey);
            for (String address : resolveAddresses(channelKeyString)) {
                remoteAddresses.add(address);
            }
        }
        Set<String> localAddresses = new HashSet<>();
        {
            // The manager's own address:port is converted the same way, which lets rows for it be
            // tagged as recognized.
            String localAddressString = stripScopeId(printer.localAddress.getHostAddress() + ":" + printer.localPort);
            for (String address : resolveAddresses(localAddressString)) {
                localAddresses.add(address);
            }
        }
        Map<Long, long[]> drops = new HashMap<>();
        for (File file : procUdpFiles) {
            parseProcUdp(file, remoteAddresses, localAddresses, drops);
        }
        // Only the merge holds the class lock, so the getters never wait while the files are read.
        synchronized (UdpDropMonitor.class) {
            // Only increases are counted.
            for (Map.Entry<Long, long[]> entry : drops.entrySet()) {
                long[] values = entry.getValue();
                Long previous = previousDropCounts.get(entry.getKey());
                // For example, a previous count of 3 and a new count of 7 add 4. A socket seen for
                // the first time adds its whole count, and a count that went down adds nothing.
                long diff = values[0] - (previous == null ? 0L : previous.longValue());
                if (diff > 0) {
                    if (values[1] == 1L) {
                        recognizedDrops += diff;
                    } else {
                        otherDrops += diff;
                    }
                }
            }
            // The map is replaced entirely, so sockets that no longer appear are forgotten.
            previousDropCounts.clear();
            for (Map.Entry<Long, long[]> entry : drops.entrySet()) {
                previousDropCounts.put(entry.getKey(), entry.getValue()[0]);
            }
        }
    }

    /**
     * Reads the rows of a /proc/net/udp file whose local address is one of
     * the given addresses and puts their drop count, keyed by inode, into the
     * map, together with 1 when the address is the manager's local address
     * and 0 otherwise.
     */
    private static void parseProcUdp(File proc, Set<String> remoteAddresses, Set<String> localAddresses, Map<Long, long[]> drops) {
        if (!proc.canRead()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(proc), 65536)) {
            // The first line holds the column titles.
            r.readLine(); // title
            // start and end offsets of the first 13 fields of a line
            int[] column = new int[26];
            String tail;
            while ((tail = r.readLine()) != null) {
                // Rows with fewer than 13 fields lack the drops column and are skipped.
                if (splitFields(tail, column) < 13) {
                    continue;
                }
                // Field 1 is local_address, written as hexadecimal address:port, for example
                // 0100007F:13C4.
                String key = tail.substring(column[2], column[3]);
                if (remoteAddresses.contains(key)) {
                    // Field 9 holds the inode, which identifies the socket from one sample to the
                    // next; field 12 holds the drop counter.
                    long inode = Long.parseLong(tail, column[18], column[19], 10); // inode
                    long drops2 = Long.parseLong(tail, column[24], column[25], 10); // drops
                    drops.put(Long.valueOf(inode), new long[] { drops2, localAddresses.contains(key) ? 1L : 0L });
                }
            }
        } catch (IOException | RuntimeException e) {
            // A read or parse error only logs; rows already read stay in the map.
            SipLogger.logFine("The UDP drops could not be read from " + proc + ": " + e);
        }
    }

    /**
     * Stores the start and end offsets of up to 13 space separated fields of
     * the line and returns how many were found.
     */
    private static int splitFields(String tail, final int[] column) {
        int cursor = 0;
        int count = 0;
        int length = tail.length();
        // Stops after 13 fields; the rest of the line is ignored.
        while (count < 13) {
            while (cursor < length && tail.charAt(cursor) == ' ') {
                cursor++;
            }
            if (cursor >= length) {
                break;
            }
            column[count << 1] = cursor;
            while (cursor < length && tail.charAt(cursor) != ' ') {
                cursor++;
            }
            column[(count << 1) + 1] = cursor;
            count++;
        }
        return count;
    }

    /**
     * Cache of the /proc/net/udp forms of channel keys.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, String[]> addressCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Converts an address:port key to the hexadecimal forms in which
     * /proc/net/udp shows it; an IPv4 address also in its IPv4-mapped IPv6
     * form.
     */
    private static String[] resolveAddresses(String channelKey) {
        String[] cached = addressCache.get(channelKey);
        if (cached != null) {
            return cached;
        }
        String[] result;
        // The last colon separates the port, so "fe80::1:5060" splits into host fe80::1 and port
        // 5060.
        int portSeparator = channelKey.lastIndexOf(':');
        try {
            InetAddress address = InetAddress.getByName(channelKey.substring(0, portSeparator));
            byte[] ip = address.getAddress();
            // The port is written as four uppercase hex digits: 5060 becomes ":13C4".
            String port = String.format(":%04X", Integer.valueOf(channelKey.substring(portSeparator + 1)));
            if (ip.length == 4) {
                // IPv4-mapped IPv6 form (::ffff:a.b.c.d)
                byte[] mapped = new byte[16];
                mapped[10] = (byte) 0xff;
                mapped[11] = (byte) 0xff;
                System.arraycopy(ip, 0, mapped, 12, 4);
                result = new String[] { formatAddress(ip) + port, formatAddress(mapped) + port };
            } else {
                result = new String[] { formatAddress(ip) + port };
            }
        } catch (UnknownHostException | RuntimeException e) {
            // A key that cannot be resolved gives an empty array, which is cached too, so it is
            // not retried.
            result = new String[0];
        }
        // The cache is cleared once it passes 200000 entries, which keeps its size bounded.
        if (addressCache.size() > 200000) {
            addressCache.clear();
        }
        addressCache.put(channelKey, result);
        return result;
    }

    private static String formatAddress(byte[] ip) {
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        StringBuilder sb = new StringBuilder(ip.length << 1);
        for (int w = 0; w < ip.length / 4; w++) {
            long word = 0;
            for (int k = 0; k < 4; k++) {
                int shift = littleEndian ? (k << 3) : ((3 - k) << 3);
                word |= (long) (ip[(w << 2) + k] & 0xff) << shift;
            }
            sb.append(String.format("%08X", Long.valueOf(word)));
        }
        return sb.toString();
    }

    /**
     * Removes the scope id (%...) from the address of an address:port key.
     */
    private static String stripScopeId(String channelKey) {
        // For example, "fe80::1%2:5060" becomes "fe80::1:5060".
        int index = channelKey.indexOf('%');
        if (index < 0) {
            return channelKey;
        }
        return channelKey.substring(0, index) + channelKey.substring(channelKey.lastIndexOf(':'));
    }
}
