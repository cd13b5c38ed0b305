package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One message as it crosses the network: the bytes of a SIP message or of an RTP packet, with the
 * remote and the local address and port. text is the bytes read as ISO-8859-1, kept in step by
 * syncText. sent marks a media (RTP) packet: such a packet goes out on an RTP channel and is not
 * written to the SIP message log.
 */
public final class SipPacket
{
	public InetAddress remoteAddress, localAddress;
	public int remotePort, localPort;
	public byte[] bytes;
	public int length;
	public String text;
	public boolean sent;

	public SipPacket (SocketAddress remote, byte[] data)
	{
		if (remote instanceof InetSocketAddress)
		{
			remoteAddress = ((InetSocketAddress) remote).getAddress ();
			remotePort = ((InetSocketAddress) remote).getPort ();
		}
		setBytes (data);
		syncText ();
	}

	public void setBytes (byte[] data)
	{
		bytes = data;
		length = data.length;
	}

	public void syncText ()
	{
		text = new String (bytes, 0, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * A copy of the RTP payload: the bytes after the fixed header, its CSRC list and any header
	 * extension.
	 */
	public byte[] getPayload ()
	{
		int offset = 12 + 4 * (bytes[0] & 0x0F);

		if ((bytes[0] & 0x10) != 0)
		{
			offset += 4 + 4 * ((bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF);
		}
		return Arrays.copyOfRange (bytes, offset, length);
	}
}
