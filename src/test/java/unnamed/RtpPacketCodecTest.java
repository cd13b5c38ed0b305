package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RtpPacketCodecTest
{
	@Test
	void aPacketSurvivesSerializeAndParse ()
	{
		RtpPacket sent = new RtpPacket ();
		sent.version = 2;
		sent.marker = true;
		sent.payloadType = 8;
		sent.sequenceNumber = 65535;
		sent.timestamp = 0xFFFFFFF0L;
		sent.ssrc = 0x89ABCDEFL;
		sent.data = new byte[] {1, 2, 3, (byte) 0xFF};

		RtpPacket parsed = RtpPacketCodec.parse (RtpPacketCodec.serialize (sent));

		assertEquals (2, parsed.version);
		assertTrue (parsed.marker);
		assertEquals (8, parsed.payloadType);
		assertEquals (65535, parsed.sequenceNumber);
		assertEquals (0xFFFFFFF0L, parsed.timestamp);
		assertEquals (0x89ABCDEFL, parsed.ssrc);
		assertArrayEquals (sent.data, parsed.data);
	}

	@Test
	void aPacketShorterThanItsHeaderIsDropped ()
	{
		assertNull (RtpPacketCodec.parse (new byte[] {(byte) 0x80, 0, 0, 1}));
	}
}
