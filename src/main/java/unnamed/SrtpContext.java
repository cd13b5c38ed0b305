/*
 * The SRTP crypto context of one direction of a media stream, keyed by SDES (RFC 4568) and working
 * as RFC 3711 says, on the JDK's AES and HmacSHA1. The constructor takes the fields of one
 * a=crypto line: the suite, the key parameters "inline:<base64 of master key and master salt>
 * [|lifetime][|MKI:length]" (any session parameters SdpParser left after them are read too), the
 * session parameters and the tag. It derives the session encryption key, salt and authentication
 * key from the master key (section 4.3), again whenever the index passes a KDR boundary. process
 * XORs AES counter-mode keystream over a payload: createIv lays out the SSRC and packet index part
 * of the counter, and process XORs the session salt into it. On the sending side setIndex and
 * addAuthTag finish a packet: the encrypted payload goes back into it, followed by the MKI, if any,
 * and the authentication tag. On the receiving side prepare estimates the packet index from the
 * sequence number (appendix A), and authenticate checks the tag, throwing SdpParseException when
 * it does not match, and then takes the index as the new reference.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SrtpContext {
    /**
     * AES_CM_128_HMAC_SHA1_80 and _32 (RFC 4568), and the AES_192_CM and AES_256_CM suites of RFC
     * 6188; group 1 names the key size and group 2 the tag size in bits.
     */
    private static final Pattern SUITE = Pattern.compile("AES_(?:CM_(128)|(?:(192|256)_CM))_HMAC_SHA1_(80|32)");
    private static final int SALT_LENGTH = 14;
    private static final int AUTH_KEY_LENGTH = 20;
    private static final int LABEL_ENCRYPTION = 0;
    private static final int LABEL_AUTHENTICATION = 1;
    private static final int LABEL_SALT = 2;

    public final boolean authEnabled;
    /**
     * Bytes of authentication tag at the end of each packet: 10 for the _80 suites, 4 for _32.
     */
    public final int authTagLength;
    public final boolean encryptionEnabled;
    /**
     * The 48-bit index of the packet in hand: ROC times 65536 plus the sequence number, set by
     * setIndex when sending and by prepare when receiving.
     */
    public volatile long packetIndex;

    private final int keyLength;
    private final Cipher masterCipher;
    private final byte[] masterSalt;
    /**
     * log2 of the key derivation rate; 0 means the session keys are derived once.
     */
    private final int kdrBits;
    /**
     * The MKI sent between the payload and the tag, or an empty array when the line has none.
     */
    private final byte[] mki;
    private final Cipher sessionCipher;
    private final Mac hmac;
    private byte[] sessionSalt;
    /**
     * The r (index DIV key derivation rate) the session keys were derived for.
     */
    private long derivedFor = -1L;
    /**
     * Receive side: the rollover count and the highest sequence number of the packets accepted,
     * the s_l of RFC 3711 appendix A; -1 until the first one.
     */
    private long rolloverCount;
    private int highestSequence = -1;

    /**
     * The tag only names the line in error messages, and receiving the direction: the context
     * works the same way either way.
     */
    public SrtpContext(final String suite, final String keyParams, final String sessionParams, final String tag, final boolean receiving) throws GeneralSecurityException {
        final String line = "a=crypto:" + tag + " (" + (receiving ? "receiving" : "sending") + ")";
        final Matcher matcher;
        if (suite == null || !(matcher = SUITE.matcher(suite.trim())).matches()) {
            throw new NoSuchAlgorithmException(line + ": unsupported SRTP suite " + suite);
        }
        this.keyLength = (matcher.group(1) != null ? 128 : Integer.parseInt(matcher.group(2))) / 8;
        this.authTagLength = Integer.parseInt(matcher.group(3)) / 8;

        // SdpParser leaves whatever follows the key parameters in the same string, so the first
        // word is the key parameters and the other words join the session parameters.
        final String[] words = (keyParams == null ? "" : keyParams.trim()).split("\\s+", 2);
        final String session = (words.length > 1 ? words[1] : "") + " " + (sessionParams == null ? "" : sessionParams);
        // With several keys (separated by ';') the first one is used.
        final String key = words[0].split(";")[0];
        if (!key.regionMatches(true, 0, "inline:", 0, 7)) {
            throw new InvalidKeyException(line + ": the key parameters do not start with inline:");
        }
        final String[] fields = key.substring(7).split("\\|");
        final byte[] keyAndSalt;
        try {
            keyAndSalt = Base64.getDecoder().decode(fields[0]);
        } catch (final IllegalArgumentException e) {
            throw new InvalidKeyException(line + ": the master key is not valid base64");
        }
        if (keyAndSalt.length != this.keyLength + SALT_LENGTH) {
            throw new InvalidKeyException(line + ": the master key and salt take " + keyAndSalt.length + " bytes instead of " + (this.keyLength + SALT_LENGTH));
        }

        // The optional fields are the key lifetime ("2^20" or a number), which is not enforced,
        // and the MKI ("value:length", the length in bytes), which tells the one with a colon.
        byte[] mki = new byte[0];
        for (int i = 1; i < fields.length; ++i) {
            final int colon = fields[i].indexOf(':');
            if (colon >= 0) {
                BigInteger value = null;
                int length = 0;
                try {
                    value = new BigInteger(fields[i].substring(0, colon));
                    length = Integer.parseInt(fields[i].substring(colon + 1));
                } catch (final NumberFormatException e) {
                    length = 0;
                }
                if (length < 1 || length > 128 || value.signum() < 0 || value.bitLength() > 8 * length) {
                    throw new InvalidKeyException(line + ": bad MKI " + fields[i]);
                }
                // The value big-endian in length bytes; toByteArray may add a leading zero byte.
                final byte[] bytes = value.toByteArray();
                final int copied = Math.min(bytes.length, length);
                mki = new byte[length];
                System.arraycopy(bytes, bytes.length - copied, mki, length - copied, copied);
            }
        }
        this.mki = mki;

        boolean encrypt = true;
        boolean authenticate = true;
        int kdr = 0;
        for (final String param : session.trim().split("\\s+")) {
            if (param.equalsIgnoreCase("UNENCRYPTED_SRTP")) {
                encrypt = false;
            } else if (param.equalsIgnoreCase("UNAUTHENTICATED_SRTP")) {
                authenticate = false;
            } else if (param.regionMatches(true, 0, "KDR=", 0, 4)) {
                try {
                    kdr = Integer.parseInt(param.substring(4));
                } catch (final NumberFormatException e) {
                    kdr = -1;
                }
                if (kdr < 0 || kdr > 24) {
                    throw new InvalidKeyException(line + ": bad key derivation rate " + param);
                }
            }
        }
        this.encryptionEnabled = encrypt;
        this.authEnabled = authenticate;
        this.kdrBits = kdr;

        this.masterCipher = Cipher.getInstance("AES/ECB/NoPadding");
        this.masterCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndSalt, 0, this.keyLength, "AES"));
        this.masterSalt = Arrays.copyOfRange(keyAndSalt, this.keyLength, keyAndSalt.length);
        this.sessionCipher = Cipher.getInstance("AES/ECB/NoPadding");
        this.hmac = Mac.getInstance("HmacSHA1");
        this.deriveKeys(0L);
    }

    /**
     * The counter block's SSRC and index part: SSRC * 2^64 XOR index * 2^16, as 16 big-endian
     * bytes. process XORs the session salt (times 2^16) into it to make the full IV.
     */
    public static ByteBuffer createIv(final int ssrc, final long index) {
        final ByteBuffer iv = ByteBuffer.allocate(16);
        iv.putInt(4, ssrc);
        iv.putShort(8, (short) (index >>> 32));
        iv.putInt(10, (int) index);
        return iv;
    }

    /**
     * Sending side: takes the index of the packet about to be protected, deriving new session
     * keys if it crosses a key derivation boundary.
     */
    public final synchronized void setIndex(final long index) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        this.packetIndex = index;
        this.deriveKeys(index);
    }

    /**
     * XORs the keystream for iv over the bytes remaining in in and puts the result into out,
     * which must have room for them. Encryption and decryption are the same operation.
     */
    public final synchronized void process(final ByteBuffer in, final ByteBuffer out, final ByteBuffer iv) throws IllegalBlockSizeException, BadPaddingException {
        counterMode(this.sessionCipher, this.sessionSalt, iv, in, out);
    }

    /**
     * Sending side, after the payload was encrypted: writes payload over the packet's payload,
     * which is its last payload.length bytes, then appends the MKI, if any, and the tag, the HMAC
     * of the whole packet followed by the 32-bit rollover count.
     */
    public final synchronized void addAuthTag(final SipPacket packet, final byte[] payload, final long roc) {
        final int length = packet.length;
        final byte[] bytes = Arrays.copyOf(packet.bytes, length + this.mki.length + (this.authEnabled ? this.authTagLength : 0));
        System.arraycopy(payload, 0, bytes, length - payload.length, payload.length);
        System.arraycopy(this.mki, 0, bytes, length, this.mki.length);
        if (this.authEnabled) {
            System.arraycopy(this.tag(bytes, length, roc), 0, bytes, length + this.mki.length, this.authTagLength);
        }
        packet.setBytes(bytes);
    }

    /**
     * Receiving side, before authenticate: estimates the packet's index from its sequence number
     * and the highest one accepted so far, takes the MKI off the end of its payload, and derives
     * the session keys for that index.
     */
    public final synchronized void prepare(final RtpPacket packet) throws GeneralSecurityException {
        final int sequence = packet.sequenceNumber & 0xFFFF;
        long roc = this.rolloverCount;
        if (this.highestSequence >= 0) {
            // A sequence number far behind the highest belongs to the next cycle, one far ahead
            // to the previous one. For example, after 65530 the number 5 gets the next ROC.
            if (this.highestSequence < 32768) {
                if (sequence - this.highestSequence > 32768) {
                    roc = roc - 1 & 0xFFFFFFFFL;
                }
            } else if (this.highestSequence - 32768 > sequence) {
                roc = roc + 1 & 0xFFFFFFFFL;
            }
        }
        this.packetIndex = roc << 16 | sequence;
        if (this.mki.length > 0 && packet.data != null) {
            packet.data = Arrays.copyOf(packet.data, Math.max(0, packet.data.length - this.mki.length));
        }
        this.deriveKeys(this.packetIndex);
    }

    /**
     * Receiving side, after prepare: checks the tag at the end of the first len bytes of pkt
     * against the HMAC of the bytes before the MKI and tag and of the estimated rollover count.
     * A packet that passes (or any packet when authentication is off) then updates the rollover
     * count and highest sequence number that prepare estimates from.
     */
    public final synchronized void authenticate(final byte[] pkt, final int len) throws SdpParseException {
        final long index = this.packetIndex;
        if (this.authEnabled) {
            final int signed = len - this.mki.length - this.authTagLength;
            if (signed < 12) {
                throw new SdpParseException("the packet is too short for its authentication tag");
            }
            final byte[] expected = Arrays.copyOf(this.tag(pkt, signed, index >>> 16), this.authTagLength);
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(pkt, len - this.authTagLength, len))) {
                throw new SdpParseException("the authentication tag does not match");
            }
        }
        final long roc = index >>> 16;
        final int sequence = (int) (index & 0xFFFF);
        if (this.highestSequence < 0 || roc == (this.rolloverCount + 1 & 0xFFFFFFFFL)) {
            this.rolloverCount = roc;
            this.highestSequence = sequence;
        } else if (roc == this.rolloverCount && sequence > this.highestSequence) {
            this.highestSequence = sequence;
        }
    }

    /**
     * AES counter mode as RFC 3711 section 4.1.1 has it: keystream block j is AES of the IV
     * (iv XOR salt * 2^16) plus j, and the keystream is XORed over the bytes remaining in in, into
     * out. The key derivation uses it too, with the master key and salt.
     */
    static void counterMode(final Cipher aes, final byte[] salt, final ByteBuffer iv, final ByteBuffer in, final ByteBuffer out) throws IllegalBlockSizeException, BadPaddingException {
        final int length = in.remaining();
        final byte[] counter = new byte[16];
        iv.duplicate().get(counter);
        for (int i = 0; i < salt.length; ++i) {
            counter[i] ^= salt[i];
        }
        final int blocks = (length + 15) / 16;
        final byte[] counters = new byte[blocks * 16];
        for (int j = 0; j < blocks; ++j) {
            System.arraycopy(counter, 0, counters, j * 16, 16);
            // Adds one to the 128-bit counter, carrying into the higher bytes.
            int b = 15;
            while (b >= 0 && ++counter[b] == 0) {
                --b;
            }
        }
        final byte[] keystream = aes.doFinal(counters);
        for (int i = 0; i < length; ++i) {
            out.put((byte) (in.get() ^ keystream[i]));
        }
    }

    /**
     * RFC 3711 section 4.3.1: with r = index DIV key derivation rate, each session key is the
     * keystream of the master key for the IV (master salt XOR (label || r)) * 2^16. label || r
     * lies where createIv puts an SSRC equal to the label and an index equal to r.
     */
    private void deriveKeys(final long index) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final long r = this.kdrBits == 0 ? 0L : index >>> this.kdrBits;
        if (r == this.derivedFor) {
            return;
        }
        this.sessionCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.derive(LABEL_ENCRYPTION, r, this.keyLength), "AES"));
        this.hmac.init(new SecretKeySpec(this.derive(LABEL_AUTHENTICATION, r, AUTH_KEY_LENGTH), "HmacSHA1"));
        this.sessionSalt = this.derive(LABEL_SALT, r, SALT_LENGTH);
        this.derivedFor = r;
    }

    private byte[] derive(final int label, final long r, final int length) throws IllegalBlockSizeException, BadPaddingException {
        final ByteBuffer key = ByteBuffer.allocate(length);
        counterMode(this.masterCipher, this.masterSalt, createIv(label, r), ByteBuffer.allocate(length), key);
        return key.array();
    }

    /**
     * The full HMAC-SHA1 of the first length bytes of packet followed by the 32-bit rollover
     * count; callers keep its first authTagLength bytes.
     */
    private byte[] tag(final byte[] packet, final int length, final long roc) {
        this.hmac.update(packet, 0, length);
        this.hmac.update(new byte[] {(byte) (roc >>> 24), (byte) (roc >>> 16), (byte) (roc >>> 8), (byte) roc});
        return this.hmac.doFinal();
    }
}
