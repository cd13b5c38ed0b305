package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SipFramerTest
{
	private static final String INVITE = "INVITE sip:b@example.org SIP/2.0\r\nCall-ID: 1\r\nContent-Length: 4\r\n\r\nv=0\n";
	private static final String OK = "SIP/2.0 200 OK\r\nCall-ID: 1\r\nContent-Length: 0\r\n\r\n";

	private static String next (SipFramer framer, String bytes) throws IOException
	{
		ByteBuffer message = framer.extractMessage (ByteBuffer.wrap (bytes.getBytes (StandardCharsets.ISO_8859_1)));

		return message == null ? null : StandardCharsets.ISO_8859_1.decode (message).toString ();
	}

	@Test
	void splitsAStreamIntoWholeMessages () throws IOException
	{
		SipFramer framer = new SipFramer ();
		String stream = "\r\n" + INVITE + OK;

		// The first piece ends inside the INVITE's body: nothing is whole yet.
		assertNull (next (framer, stream.substring (0, 60)));
		assertEquals (INVITE, next (framer, stream.substring (60)));
		assertEquals (OK, next (framer, ""));
		assertNull (next (framer, ""));
	}

	@Test
	void dropsANonSipMessageAndRefusesEndlessHeaders () throws IOException
	{
		SipFramer framer = new SipFramer ();

		assertEquals (OK, next (framer, "HELLO there\r\nContent-Length: 0\r\n\r\n" + OK));
		assertThrows (IOException.class, () -> next (framer, "X".repeat (101 * 1024)));
	}
}
