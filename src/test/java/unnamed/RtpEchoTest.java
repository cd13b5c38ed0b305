/*
 * cmd_RTPEcho's path on loopback: the call's first RTP packet, sent by the transport from the
 * call's media port, opens that port for reading; in echo mode every packet that then arrives
 * there goes straight back to its sender.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class RtpEchoTest
{
	@Test
	void echoReturnsWhatWasSent() throws Exception
	{
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		Settings.getInstance().localAddress = loopback;
		Settings.getInstance().rtpModes = EnumSet.of(RtpMode.RTP_echo);
		final SocketManager transport = new SocketManager(loopback, 0);
		try (DatagramSocket peer = new DatagramSocket(0, loopback); DatagramSocket port = new DatagramSocket(0, loopback))
		{
			peer.setSoTimeout(3000);
			final int mediaPort = port.getLocalPort();
			port.close();
			final SrtpSession session = new SrtpSession(loopback, peer.getLocalPort());
			session.localPort = mediaPort;
			final SipPacket first = new SipPacket(new java.net.InetSocketAddress(loopback, peer.getLocalPort()), VideoReceiveTest.rtp(1, 0, false, new byte[160]));
			first.localAddress = loopback;
			first.localPort = mediaPort;
			first.sent = true;
			transport.processPacket(first, session);
			final byte[] buffer = new byte[2048];
			peer.receive(new DatagramPacket(buffer, buffer.length));

			final byte[] sent = VideoReceiveTest.rtp(2, 160, true, "echo".getBytes());
			peer.send(new DatagramPacket(sent, sent.length, loopback, mediaPort));
			final DatagramPacket back = new DatagramPacket(buffer, buffer.length);
			peer.receive(back);
			assertArrayEquals(sent, Arrays.copyOf(buffer, back.getLength()));
		}
		finally
		{
			transport.close();
			Settings.getInstance().rtpModes = EnumSet.noneOf(RtpMode.class);
		}
	}
}
