/*
 * SRTP set up from a call's a=crypto lines by SrtpSession.configure: what one side protects on
 * sending (protect, as the transports call it) the other side, set up from the same two SDPs the
 * other way round, checks and decrypts (verifyAndDecrypt); a packet with a bad tag is dropped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SrtpSetupTest
{
	static SessionDescription sdp(final String cryptos) throws Exception
	{
		return SdpParser.parse(("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/SAVP 0\r\n" + cryptos).getBytes());
	}

	@Test
	void protectedBySenderCheckedByReceiver() throws Exception
	{
		// the offer has two lines, the answer took tag 2
		final SessionDescription offer = sdp("a=crypto:1 AES_CM_128_HMAC_SHA1_32 inline:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd\r\n"
				+ "a=crypto:2 AES_CM_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz\r\n");
		final SessionDescription answer = sdp("a=crypto:2 AES_CM_128_HMAC_SHA1_80 inline:d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj\r\n");
		final SrtpSession caller = new SrtpSession(InetAddress.getLoopbackAddress(), 4000);
		final SrtpSession callee = new SrtpSession(InetAddress.getLoopbackAddress(), 4000);
		caller.configure(offer, answer);
		callee.configure(answer, offer);

		final RtpPacket rtp = new RtpPacket();
		rtp.version = 2;
		rtp.sequenceNumber = 7;
		rtp.timestamp = 1600;
		rtp.ssrc = 0x0102;
		rtp.data = new byte[160];
		Arrays.fill(rtp.data, (byte) 0x55);
		final SipPacket packet = new SipPacket(null, RtpPacketCodec.serialize(rtp));
		caller.protect(packet);
		// encrypted, with a 10-byte tag
		assertTrue(packet.length == 182 && packet.bytes[20] != 0x55);

		final byte[] received = Arrays.copyOf(packet.bytes, packet.length);
		final RtpPacket parsed = RtpPacketCodec.parseWithTail(received, 10);
		assertTrue(callee.verifyAndDecrypt(parsed, received));
		assertArrayEquals(rtp.data, parsed.data);
		// the caller sent with its own key, the one of the line it offered with the chosen tag
		final SrtpSession checker = new SrtpSession(InetAddress.getLoopbackAddress(), 4000);
		checker.configureInbound(offer.mediaDescriptions.get(0).cryptos.get(1));
		assertTrue(checker.verifyAndDecrypt(RtpPacketCodec.parseWithTail(Arrays.copyOf(packet.bytes, packet.length), 10), packet.bytes));

		received[30] ^= 1;
		assertFalse(callee.verifyAndDecrypt(RtpPacketCodec.parseWithTail(received, 10), received));
	}

	@Test
	void plainWithoutCryptoLines() throws Exception
	{
		final SrtpSession session = new SrtpSession(InetAddress.getLoopbackAddress(), 4000);
		session.configure(sdp(""), sdp("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj\r\n"));
		assertNull(session.outboundCrypto);
		assertNull(session.inboundCrypto);
	}
}
