/*
 * Holds the state of one media stream to a single peer: the remote and local endpoints, the SRTP
 * contexts for each direction, some counters, and a queue of RtpPacket objects that pollPacket
 * drains. configureOutbound and configureInbound build the SrtpContext objects from an
 * SdpConnection. Until they do, protect returns without touching the packet and verifyAndDecrypt
 * returns false. protect builds a 48-bit packet index from the 16-bit RTP sequence number and a
 * rollover count kept by extendedSequence, encrypts the payload in place, then adds the
 * authentication tag. verifyAndDecrypt does similar work with the inbound context for a parsed
 * RtpPacket, and it reports any failure by returning false instead of throwing.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class SrtpSession {
    /**
     * Shared by every session. Each constructor takes the current value as its id and then
     * increments it, so ids count up from 0 in the order sessions are built.
     */
    private static long sessionCounter = 0L;
    public int id;
    /**
     * Raw queue. pollPacket casts each element to RtpPacket, so only RtpPacket instances may be
     * added.
     */
    public final ConcurrentLinkedQueue queue;

    public SrtpSession(InetAddress remoteAddress, int remotePort) {
        this.queue = new ConcurrentLinkedQueue();
        this.inboundCrypto = null;
        this.outboundCrypto = null;
        this.payloadType = 96;
        this.bytesSent = 0L;
        this.packetCount = 0L;
        this.lastTimestamp = 0L;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.id = (int)(sessionCounter++);
        this.localPort = 0;
        // Copied once from the global Settings singleton when the session is built.
        this.localAddress = Settings.getInstance().localAddress;
        this.sequenceOffset = 0;
        this.ssrcIndex = 0;
    }

    public final RtpPacket pollPacket() {
        // Returns null when nothing is queued, as ConcurrentLinkedQueue.poll does.
        return (RtpPacket)this.queue.poll();
    }

    public InetAddress localAddress;
    public SrtpContext inboundCrypto;
    public SrtpContext outboundCrypto;
    public int sequenceOffset;
    public int payloadType;
    public InetAddress remoteAddress;
    /**
     * Last InetSocketAddress built by resolveSocketAddress. It is volatile so that other threads
     * see a replaced value.
     */
    private volatile InetSocketAddress cachedSocketAddress;
    public int remotePort;
    public int localPort;
    public int lastSequence;
    public long bytesSent;
    public long packetCount;
    public long lastTimestamp;
    public int ssrcIndex;

    public final void addBytesSent(final int count) {
        this.bytesSent += count;
    }

    public final InetSocketAddress resolveSocketAddress(final InetAddress inetAddress, final int port) {
        InetSocketAddress cachedSocketAddress;
        // The field is read once into a local, so the check and the return use the same object
        // even if another thread replaces it. A null address never matches the cache, so every
        // call with null builds a new address.
        if ((cachedSocketAddress = this.cachedSocketAddress) == null || cachedSocketAddress.getPort() != port || inetAddress == null || !inetAddress.equals(cachedSocketAddress.getAddress())) {
            cachedSocketAddress = new InetSocketAddress(inetAddress, port);
            this.cachedSocketAddress = cachedSocketAddress;
        }
        return cachedSocketAddress;
    }

    public final void configureOutbound(final SdpConnection sdpConnection) {
        try {
            // The final argument is false here and true in configureInbound. If the constructor
            // throws, the exception is only logged and the field keeps its previous value, which
            // is null at first.
            this.outboundCrypto = new SrtpContext(sdpConnection.networkType, sdpConnection.addressType, sdpConnection.host, sdpConnection.address, false);
        } catch (final GeneralSecurityException ex) {
            SipLogger.logException(ex);
        }
    }

    public final void configureInbound(final SdpConnection sdpConnection) {
        try {
            this.inboundCrypto = new SrtpContext(sdpConnection.networkType, sdpConnection.addressType, sdpConnection.host, sdpConnection.address, true);
        } catch (final GeneralSecurityException ex) {
            SipLogger.logException(ex);
        }
    }

    /**
     * Sets up SRTP from the a=crypto lines of the call's audio: the local line, whose key this
     * side sends with, goes to outboundCrypto, which protects the packets sent (see protect);
     * the remote line with the same tag goes to inboundCrypto, which checks the packets received.
     * Without crypto lines on both sides nothing is set and the RTP stays plain.
     */
    public final void configure(final SessionDescription local, final SessionDescription remote) {
        final List<SdpConnection> localCryptos = audioCryptos(local), remoteCryptos = audioCryptos(remote);
        if (localCryptos.isEmpty() || remoteCryptos.isEmpty()) {
            return;
        }
        // The answer holds the one line chosen from the offer, so the tags pair them up; address
        // holds the tag.
        for (final SdpConnection remoteCrypto : remoteCryptos) {
            for (final SdpConnection localCrypto : localCryptos) {
                if (localCrypto.address.equals(remoteCrypto.address)) {
                    this.configureOutbound(localCrypto);
                    this.configureInbound(remoteCrypto);
                    return;
                }
            }
        }
        this.configureOutbound(localCryptos.get(0));
        this.configureInbound(remoteCryptos.get(0));
    }

    private static List<SdpConnection> audioCryptos(final SessionDescription session) {
        if (session != null) {
            for (final Object description : session.mediaDescriptions) {
                final MediaDescription2 media = (MediaDescription2) description;
                if ("audio".equals(media.type) && media.cryptos != null) {
                    return media.cryptos;
                }
            }
        }
        return Collections.emptyList();
    }

    private long wrapCount = 0L;
    private int highestSequence = -1;

    // Counts wraps of the 16-bit sequence number; a large backwards jump means it rolled over.
    private synchronized long extendedSequence(final int sequence) {
        // highestSequence is overwritten with every sequence, so each packet is compared with the
        // one before it. For example, a previous value of 65530 and a new value of 5 differ by
        // 65525, which is more than 32768, so wrapCount goes up by one.
        final int highest = this.highestSequence;
        if (highest >= 0 && sequence < highest && highest - sequence > 32768) {
            ++this.wrapCount;
        }
        this.highestSequence = sequence;
        return this.wrapCount;
    }

    public final void protect(final SipPacket packet) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        final SrtpContext outboundCrypto = this.outboundCrypto;
        if (outboundCrypto == null) {
            return;
        }
        final byte[] bytes;
        // RTP header bytes 2 and 3 hold the sequence number and bytes 8 to 11 hold the SSRC, both
        // big-endian. The masks drop the sign extension that comes from widening a byte.
        final int sequence = ((bytes = packet.bytes)[2] << 8 & 0xFF00) | (bytes[3] & 0xFF);
        final int ssrc = (bytes[8] << 24 & 0xFF000000) | (bytes[9] << 16 & 0xFF0000) | (bytes[10] << 8 & 0xFF00) | (bytes[11] & 0xFF);
        final long rollover = this.extendedSequence(sequence);
        // The index is the rollover count times 65536 plus the sequence number. For example,
        // rollover 1 and sequence 5 give 65541. The index is set on the context before encryption
        // and the authentication tag, and it is also passed to the IV.
        final long index = rollover << 16 | sequence;
        outboundCrypto.setIndex(index);
        // getPayload returns a new copy each call, so the one copy is kept: addAuthTag writes the
        // processed bytes back into the packet.
        final byte[] payload = packet.getPayload();
        this.cryptInPlace(payload, ssrc, index);
        // Called after the payload has already been encrypted in place. The rollover count is
        // passed along with the packet and its payload.
        outboundCrypto.addAuthTag(packet, payload, rollover);
    }

    private void cryptInPlace(final byte[] array, final int ssrc, final long index) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        if (this.outboundCrypto.encryptionEnabled) {
            final ByteBuffer wrap = ByteBuffer.wrap(array);
            // Operator precedence makes this (length / 32 + 2) * 32. A 160-byte payload gets (5 +
            // 2) * 32 = 224 bytes, which always leaves at least 32 spare bytes. Only the first
            // array.length bytes are copied back.
            final ByteBuffer allocate = ByteBuffer.allocate(array.length / 32 + 2 << 5);
            final ByteBuffer createIv = SrtpContext.createIv(ssrc, index);
            this.outboundCrypto.process(wrap, allocate, createIv);
            System.arraycopy(allocate.array(), 0, array, 0, array.length);
        }
    }

    public final boolean verifyAndDecrypt(final RtpPacket rtpPacket, final byte[] packetBytes) {
        if (rtpPacket == null || this.inboundCrypto == null) {
            return false;
        }
        try {
            // prepare runs first. Authentication covers packetBytes, and the IV for decryption
            // then uses inboundCrypto.packetIndex.
            this.inboundCrypto.prepare(rtpPacket);
            this.inboundCrypto.authenticate(packetBytes, packetBytes.length);
            final byte[] data = rtpPacket.data;
            final int ssrc = (int)rtpPacket.ssrc;
            if (this.inboundCrypto.encryptionEnabled) {
                final ByteBuffer wrap = ByteBuffer.wrap(data);
                final ByteBuffer allocate = ByteBuffer.allocate(data.length / 32 + 2 << 5);
                final ByteBuffer createIv = SrtpContext.createIv(ssrc, this.inboundCrypto.packetIndex);
                this.inboundCrypto.process(wrap, allocate, createIv);
                System.arraycopy(allocate.array(), 0, data, 0, data.length);
            }
            return true;
        } catch (final SdpParseException ex) {
            SipLogger.logRepeatedWarning("srtp-auth", "A received SRTP packet from " + this.remoteAddress + ":" + this.remotePort + " failed its authentication check; it is dropped: " + ex.getMessage());
            return false;
        } catch (final GeneralSecurityException ex2) {
            SipLogger.logRepeatedWarning("srtp-decrypt", "A received SRTP packet from " + this.remoteAddress + ":" + this.remotePort + " could not be decrypted; it is dropped: " + ex2);
            return false;
        }
    }
}
