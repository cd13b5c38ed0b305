/*
 * Checks SrtpContext against the RFC 3711 test vectors (B.2 keystream, B.3 key derivation) and the
 * whole SRTP path of SrtpSession: a packet protected by one session's protect is authenticated
 * and decrypted by another session's verifyAndDecrypt, and a forged tag is refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SrtpContextTest {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String MASTER_KEY = "E1F97A0D3E018BE0D64FA32C06DE4139";
    private static final String MASTER_SALT = "0EC675AD498AFEEBB6960B3AABE6";

    private static String inline(final String keyAndSaltHex) {
        return "inline:" + Base64.getEncoder().encodeToString(HEX.parseHex(keyAndSaltHex));
    }

    private static String block(final ByteBuffer keystream, final int index) {
        return HEX.formatHex(keystream.array(), index * 16, index * 16 + 16);
    }

    @Test
    void keystreamMatchesRfc3711B2() throws GeneralSecurityException {
        final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex("2B7E151628AED2A6ABF7158809CF4F3C"), "AES"));
        final ByteBuffer keystream = ByteBuffer.allocate(0xFF02 * 16);
        // SSRC 0 and index 0, so the counter starts at the salt times 2^16.
        SrtpContext.counterMode(aes, HEX.parseHex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD"), SrtpContext.createIv(0, 0L), ByteBuffer.allocate(0xFF02 * 16), keystream);

        assertEquals("E03EAD0935C95E80E166B16DD92B4EB4", block(keystream, 0));
        assertEquals("D23513162B02D0F72A43A2FE4A5F97AB", block(keystream, 1));
        assertEquals("41E95B3BB0A2E8DD477901E4FCA894C0", block(keystream, 2));
        assertEquals("EC8CDF7398607CB0F2D21675EA9EA1E4", block(keystream, 0xFEFF));
        assertEquals("362B7C3C6773516318A077D7FC5073AE", block(keystream, 0xFF00));
        assertEquals("6A2CC3787889374FBEB4C81B17BA6C44", block(keystream, 0xFF01));
    }

    @Test
    void derivesRfc3711B3SessionKeys() throws Exception {
        final SrtpContext context = new SrtpContext("AES_CM_128_HMAC_SHA1_80", inline(MASTER_KEY + MASTER_SALT), null, "1", false);
        final int ssrc = 0x12345678;
        final long index = 0x10005L;

        // Encryption: the derived cipher key and salt, checked against the JDK's own AES-CTR.
        final byte[] iv = SrtpContext.createIv(ssrc, index).array();
        final byte[] salt = HEX.parseHex("30CBBC08863D8C85D49DB34A9AE1");
        for (int i = 0; i < salt.length; ++i) {
            iv[i] ^= salt[i];
        }
        final Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex("C61E7A93744F39EE10734AFE3FF7A087"), "AES"), new IvParameterSpec(iv));
        final ByteBuffer out = ByteBuffer.allocate(40);
        context.process(ByteBuffer.allocate(40), out, SrtpContext.createIv(ssrc, index));
        assertArrayEquals(ctr.doFinal(new byte[40]), out.array());

        // Authentication: the derived auth key (its first 160 bits) gives the tag.
        final byte[] rtp = HEX.parseHex("80000005000000A012345678" + "0102030405060708");
        final SipPacket packet = new SipPacket(null, rtp.clone());
        context.setIndex(index);
        context.addAuthTag(packet, Arrays.copyOfRange(rtp, 12, rtp.length), 1L);
        final Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(HEX.parseHex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"), "HmacSHA1"));
        hmac.update(rtp);
        final byte[] tag = Arrays.copyOf(hmac.doFinal(new byte[] {0, 0, 0, 1}), 10);
        assertEquals(rtp.length + 10, packet.length);
        assertArrayEquals(tag, Arrays.copyOfRange(packet.bytes, rtp.length, packet.length));
    }

    @Test
    void rejectsUnusableCryptoLines() {
        final String key = inline(MASTER_KEY + MASTER_SALT);
        assertThrows(GeneralSecurityException.class, () -> new SrtpContext("F8_128_HMAC_SHA1_80", key, null, "1", true));
        assertThrows(GeneralSecurityException.class, () -> new SrtpContext("AES_CM_128_HMAC_SHA1_80", inline(MASTER_KEY), null, "1", true));
        assertThrows(GeneralSecurityException.class, () -> new SrtpContext("AES_CM_128_HMAC_SHA1_80", "inline:not*base64", null, "1", true));
        assertThrows(GeneralSecurityException.class, () -> new SrtpContext("AES_CM_128_HMAC_SHA1_80", key, "KDR=99", "1", true));
    }

    private static SdpConnection crypto(final String suite, final String keyParams) {
        // The fields as SdpParser fills them from "a=crypto:1 <suite> <key params>".
        final SdpConnection crypto = new SdpConnection();
        crypto.address = "1";
        crypto.networkType = suite;
        crypto.addressType = keyParams;
        return crypto;
    }

    private static byte[] rtp(final int sequence, final byte[] payload) {
        final RtpPacket packet = new RtpPacket();
        packet.version = 2;
        packet.payloadType = 0;
        packet.sequenceNumber = sequence;
        packet.timestamp = 160L * sequence;
        packet.ssrc = 0xCAFEF00DL;
        packet.csrcs = new long[0];
        packet.data = payload;
        return RtpPacketCodec.serialize(packet);
    }

    private static SrtpSession[] sessions(final String suite, final String keyParams) {
        final SrtpSession sender = new SrtpSession(InetAddress.getLoopbackAddress(), 40000);
        final SrtpSession receiver = new SrtpSession(InetAddress.getLoopbackAddress(), 40002);
        sender.configureOutbound(crypto(suite, keyParams));
        receiver.configureInbound(crypto(suite, keyParams));
        return new SrtpSession[] {sender, receiver};
    }

    /**
     * The MKI line and the KDR session parameter (after a space, where SdpParser leaves it) change
     * the packet layout and the keys.
     */
    @ParameterizedTest
    @CsvSource({"AES_CM_128_HMAC_SHA1_80, 1, ''", "AES_CM_128_HMAC_SHA1_32, 1, |2^20|7:4", "AES_256_CM_HMAC_SHA1_80, 2, ' KDR=2'"})
    void protectedPacketsAreVerifiedAndDecrypted(final String suite, final int keyCopies, final String keySuffix) throws Exception {
        final SrtpSession[] sessions = sessions(suite, inline(MASTER_KEY.repeat(keyCopies) + MASTER_SALT) + keySuffix);
        final SrtpContext receiving = sessions[1].inboundCrypto;

        // Across the 16-bit wrap, so both sides must move to rollover count 1 in step.
        for (final int sequence : new int[] {65533, 65534, 65535, 0, 1, 2}) {
            final byte[] payload = new byte[160];
            Arrays.fill(payload, (byte) sequence);
            final SipPacket packet = new SipPacket(null, rtp(sequence, payload));
            sessions[0].protect(packet);
            assertFalse(Arrays.equals(payload, Arrays.copyOfRange(packet.bytes, 12, 172)), "payload sent in clear");

            final RtpPacket received = RtpPacketCodec.parseWithTail(packet.bytes, receiving.authTagLength);
            assertTrue(sessions[1].verifyAndDecrypt(received, packet.bytes));
            assertArrayEquals(payload, received.data);
        }
    }

    @Test
    void packetFailingAuthenticationIsDropped() throws Exception {
        final SrtpSession[] sessions = sessions("AES_CM_128_HMAC_SHA1_80", inline(MASTER_KEY + MASTER_SALT));
        // One bit changed in the last tag byte, then in the first payload byte, which the tag covers.
        for (final int changed : new int[] {12 + 160 + 9, 12}) {
            final SipPacket packet = new SipPacket(null, rtp(7, new byte[160]));
            sessions[0].protect(packet);
            packet.bytes[changed] ^= 1;

            final RtpPacket received = RtpPacketCodec.parseWithTail(packet.bytes, 10);
            assertFalse(sessions[1].verifyAndDecrypt(received, packet.bytes));
        }
    }
}
