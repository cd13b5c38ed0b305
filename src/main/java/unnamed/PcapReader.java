/*
 * Reads a classic pcap capture file one record at a time, decoding Ethernet frames that carry IPv4
 * into UdpPacket, TcpPacket or IpPacket objects. open must succeed first: it opens the stream and
 * accepts the file only when the 24-byte global header starts with the expected magic value. Each
 * nextPacket call then reads a 16-byte record header and the captured bytes, and dispatches on the
 * IPv4 protocol byte. All offsets assume a 14-byte Ethernet header and are read from the one frame
 * buffer, without reassembly. Callers loop until Packet.EMPTY and then call close.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

/**
 * PCAP file loader for Ethernet frames carrying IPv4
 * TCP/IP reassembling is not supported
 */
public final class PcapReader {
    /**
     * Null until open succeeds; nextPacket and close need it set.
     */
    private FileInputStream input;

    /**
     * The source address is read at offset 26 and the destination at 30, which are IPv4 header
     * offsets 12 and 16 after the 14-byte Ethernet header; these fields come before any IPv4
     * options. Returns null when the frame is too short or an address cannot be built.
     */
    private static IpPacket buildPacket(byte[] bytes, long timestamp) {
        // Ethernet header plus the IPv4 header up to the end of the destination address
        if (bytes.length < 34) return null;
        IpPacket packet = new IpPacket(timestamp);

        byte[] src_ip = new byte[4];
        System.arraycopy(bytes, 26, src_ip, 0, src_ip.length);
        try {
            packet.srcAddress = InetAddress.getByAddress(src_ip);
        } catch (Exception e) {
            SipLogger.logException(e);
            return null;
        }

        byte[] dest_ip = new byte[4];
        System.arraycopy(bytes, 30, dest_ip, 0, dest_ip.length);
        try {
            packet.destAddress = InetAddress.getByAddress(dest_ip);
        } catch (Exception e) {
            SipLogger.logException(e);
            return null;
        }
        return packet;
    }

    /** Reads four little-endian bytes as a signed int, widened to long */
    private static long readInt32LE(byte[] fourBytes) {
        // The result is a sign-extended int: bytes FF FF FF FF give -1, not 4294967295.
        return (fourBytes[3] & 0xFF) << 24 //
                | (fourBytes[2] & 0xFF) << 16 //
                | (fourBytes[1] & 0xFF) << 8 //
                | fourBytes[0] & 0xFF;
    }

    private static long readInt32LEAt(byte[] bytes, int offset) {
        byte[] fourBytes = new byte[4];
        System.arraycopy(bytes, offset, fourBytes, 0, fourBytes.length);
        return readInt32LE(fourBytes);
    }

    private static int readUInt16BEAt(byte[] bytes, int offset) {
        byte[] twoBytes = new byte[2];
        System.arraycopy(bytes, offset, twoBytes, 0, twoBytes.length);
        // Big-endian, as in network byte order: bytes 08 00 give 2048.
        return (twoBytes[0] & 0xFF) * 256 //
                + (twoBytes[1] & 0xFF);
    }

    private static int getIpHeaderLength(byte[] bytes) {
        if (bytes.length <= 14) return -1;

        // The low nibble of the first IPv4 byte counts 32-bit words, so 0x45 gives 20 bytes;
        // returns -1 when the frame ends at or before that byte.
        return 4 * (bytes[14] & 0x0f);
    }

    private static boolean isIpv4(byte[] bytes) {
        if (bytes.length < 14) return false;

        // EtherType 0x0800
        return readUInt16BEAt(bytes, 12) == 2048;
    }

    private static boolean isTcp(byte[] bytes) {
        // Offset 0x17 (23) is the IPv4 protocol byte, at 14 + 9; 6 marks TCP and 0x11 marks UDP.
        return isIpv4(bytes) //
                && bytes.length > 23 //
                && bytes[0x17] == 6;
    }

    private static boolean isUdp(byte[] bytes) {
        return isIpv4(bytes) //
                && bytes.length > 23 //
                && bytes[0x17] == 0x11;
    }

    /**
     * Helper to read all available bytes from input
     *
     * @param buf Buffer to hold the read data
     * @return 0 on success; -1 otherwise;
     */
    private int readFully(byte[] buf) {
        // Loops because a single read may return fewer bytes than asked. A short read at end of
        // file still counts as failure, so a truncated trailing record is treated as end of input.
        int read = 0;
        while (read < buf.length) {
            int last;
            try {
                last = input.read(buf, read, buf.length - read);
            } catch (Exception e) {
                SipLogger.logException(e);
                return -1;
            }
            if (last == -1) break;
            read += last;
        }
        return read == buf.length ? 0 : -1;
    }

    public final void close() {
        try {
            input.close();
        } catch (Exception e) {
            SipLogger.logException(e);
        }
    }

    /**
     * Reads next Packet from the pcap file reader
     *
     * @return Parsed packet from the file;
     * a plain Packet when the frame cannot be decoded;
     * EMPTY on the end of the file or an invalid record
     */
    public final Packet nextPacket() {
        PcapReader reader = this;
        // The record header holds seconds, microseconds, captured length and original length, each
        // four bytes little-endian; the original length is not read.
        byte[] chunk = new byte[16];
        long timestamp;
        long cap_len;

        {
            PcapRecordHeader rec;
            if (reader.readFully(chunk) < 0) rec = null;
            else {
                rec = new PcapRecordHeader(reader);
                // Seconds become milliseconds and microseconds are divided down to milliseconds:
                // 10 seconds and 500000 microseconds give 10500.
                rec.timestamp = (1000L * readInt32LEAt(chunk, 0)) + (readInt32LEAt(chunk, 4) / 1000L);
                rec.capturedLength = readInt32LEAt(chunk, 8);
            }

            if (rec == null) {
                // End of file or read error
                return Packet.EMPTY;
            }
            timestamp = rec.timestamp;
            cap_len = rec.capturedLength;

            // Rejects a negative or oversized length before allocating, so a corrupt header cannot
            // request a huge buffer, and parsing stops at that record.
            if (cap_len < 0 || cap_len > 262144) {
                SipLogger.logSevere("Pcap: invalid captured length (" + cap_len + "); stopping parse");
                return Packet.EMPTY;
            }

            chunk = new byte[(int) cap_len];
            if (reader.readFully(chunk) < 0) return Packet.EMPTY;
            // 42 is 14 Ethernet + 20 IPv4 + 8 UDP bytes, and 54 is 14 + 20 + 20 TCP bytes, the
            // smallest frames that hold a minimal header of each kind.
            if ((isUdp(chunk) && chunk.length < 42) || (isTcp(chunk) && chunk.length < 54)) {
                // Frame is too short to hold its transport header
                return new Packet();
            }
        }

        Packet packet;
        if (isUdp(chunk)) {
            long timeStamp = timestamp;
            byte[] bytes = chunk;
            int headerLen;
            if ((headerLen = getIpHeaderLength(bytes)) < 20) {
                packet = null;
            } else {
                // With a 20-byte IPv4 header the UDP payload starts at 42; the ports are the first
                // two big-endian fields of the UDP header.
                int offsetUdp = 8 + 14 + headerLen;
                if (offsetUdp > bytes.length) {
                    packet = null;
                } else {
                    IpPacket transport = buildPacket(bytes, timeStamp);

                    if (transport == null) {
                        packet = null;
                    } else {
                        UdpPacket udpPacket = new UdpPacket(transport);
                        udpPacket.srcPort = readUInt16BEAt(bytes, headerLen + 14);
                        udpPacket.destPort = readUInt16BEAt(bytes, headerLen + 14 + 2);

                        byte[] data = new byte[0];
                        // A frame that ends right after the UDP header gets an empty, non-null
                        // data array.
                        int data_size = bytes.length - offsetUdp;
                        if (data_size > 0) {
                            data = new byte[data_size];
                            System.arraycopy(bytes, offsetUdp, data, 0, data.length);
                        }
                        udpPacket.data = data;

                        packet = udpPacket;
                    }
                }
            }
        } else if (isTcp(chunk)) {
            long timeStamp = timestamp;
            byte[] bytes = chunk;
            int headerLen;

            if ((headerLen = getIpHeaderLength(bytes)) < 20) {
                packet = null;
            } else {
                // TCP data offset: high nibble of byte 12 of the TCP header, in 32-bit words
                int dataOffsetIndex = headerLen + 14 + 12;
                // A data-offset byte of 0x50 gives 5 words, or 20 bytes; an index beyond the frame
                // gives -1, and the frame is left undecoded.
                int headerLenTcp = dataOffsetIndex >= bytes.length ? -1 : (bytes[dataOffsetIndex] >> 4 & 0x0f) << 2;
                if (headerLenTcp < 20) {
                    packet = null;
                } else {
                    // With 20-byte IPv4 and TCP headers the payload starts at 54.
                    int offsetTcp = headerLenTcp + 14 + headerLen;
                    if (offsetTcp > bytes.length) {
                        packet = null;
                    } else {
                        IpPacket transport = buildPacket(bytes, timeStamp);
                        if (transport == null) {
                            packet = null;
                        } else {
                            TcpPacket tcpPacket = new TcpPacket(transport);
                            tcpPacket.srcPort = readUInt16BEAt(bytes, headerLen + 14);
                            tcpPacket.destPort = readUInt16BEAt(bytes, headerLen + 14 + 2);

                            byte[] data = new byte[0];
                            int data_size = bytes.length - offsetTcp;
                            if (data_size > 0) {
                                data = new byte[data_size];
                                System.arraycopy(bytes, offsetTcp, data, 0, data.length);
                            }
                            tcpPacket.data = data;
                            packet = tcpPacket;
                        }
                    }
                }
            }
        } else {
            // Other IPv4 protocols yield an IpPacket with addresses only; non-IPv4 frames yield a
            // plain Packet.
            packet = isIpv4(chunk) ? buildPacket(chunk, timestamp) : new Packet();
        }

        // Every undecodable case collapses to a fresh plain Packet, so nextPacket never returns
        // null.
        if (packet == null) {
            // The packet could not be properly decoded.
            packet = new Packet();
        }
        return packet;
    }

    /**
     * Prepares PCAP file for reading
     *
     * @param file - Path to the file to load
     * @return 0 on success; -1 when the file cannot be opened or its global header is not a supported PCAP header;
     */
    public final int open(String file) {
        try {
            this.input = new FileInputStream(new File(file));
        } catch (Exception e) {
            SipLogger.logException(e);
            ErrorDialogs.showError(e, "Pcap File Loader");
            return -1;
        }

        int errorCode;
        {
            PcapReader reader = this;
            byte[] chunk = new byte[24];

            // Only the first four of the 24 header bytes are checked; the version, snap length and
            // link type are ignored.
            if (reader.readFully(chunk) == -1) errorCode = -1;
            else {
                // Magic number 0xa1b2c3d4 as read by readInt32LE
                long magicNumber = readInt32LE(chunk);
                // A short header (-1) and a wrong magic value (-2) both end in the same failure
                // path below.
                errorCode = (magicNumber == -1582119980L) ? 0 : -2;
            }
        }
        if (errorCode < 0) {
            SipLogger.logSevere("Failed to load pcap file: " + file);
            ErrorDialogs.showErrorText("Failed to read Global Header", "Pcap File Loader");
            // Closes the stream on failure so a rejected file is not left open.
            close();
            return -1;
        }

        SipLogger.logInfo("Successfully loaded: " + file);
        return 0;
    }
}
