/*
 * RtpSender on loopback, through a transport of the test's own that sends each packet as a UDP
 * datagram: speech from a WAV file standing in for the microphone, encoded for PCMU, PCMA and
 * G.729; DTMF digits queued by DigitWriterThread; a pcap written by PcapWriter replayed packet for
 * packet; an MP4 made by jcodec sent and decoded by VideoReceiver. Also the A-law encoder against
 * the JDK's conversion.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpSenderTest
{
	/** Sends every packet as a datagram to the packet's remote address */
	static final class UdpTransport extends SipTransport
	{
		final DatagramSocket socket;

		UdpTransport() throws Exception
		{
			super(InetAddress.getLoopbackAddress(), 0);
			socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		}

		@Override
		public void processPacket(final SipPacket packet, final SrtpSession session)
		{
			try
			{
				socket.send(new DatagramPacket(packet.bytes, packet.length, packet.remoteAddress, packet.remotePort));
			}
			catch (final Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void handlePacket(final SipPacket packet)
		{
		}

		@Override
		public void handleMessage(final SrtpSession session)
		{
		}
	}

	/** The sound device standing in for a microphone: a WAV file read 20 ms at a time */
	static final class WavMicrophone extends AudioOutput
	{
		final AudioInputStream wav;

		WavMicrophone(final byte[] wavFile) throws Exception
		{
			wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wavFile));
		}

		@Override
		public byte[] read()
		{
			try
			{
				final byte[] block = wav.readNBytes(320);
				return block.length == 320 ? block : null;
			}
			catch (final Exception e)
			{
				return null;
			}
		}

		@Override
		public void close()
		{
		}

		@Override
		public void open()
		{
		}

		@Override
		public boolean isOpen()
		{
			return true;
		}

		@Override
		public int available()
		{
			return -1;
		}

		@Override
		public int write(final byte[] data, final int length)
		{
			return 0;
		}
	}

	UdpTransport transport;
	DatagramSocket peer;
	RtpSender sender;

	@BeforeEach
	void open() throws Exception
	{
		transport = new UdpTransport();
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(3000);
	}

	@AfterEach
	void close()
	{
		if (sender != null)
			sender.stopSending();
		transport.socket.close();
		peer.close();
	}

	SrtpSession client(final int payloadType)
	{
		final SrtpSession session = new SrtpSession(InetAddress.getLoopbackAddress(), peer.getLocalPort());
		session.payloadType = payloadType;
		return session;
	}

	/** Receives until count packets came or nothing comes for a while */
	List<byte[]> receive(final int count) throws Exception
	{
		final List<byte[]> packets = new ArrayList<>();
		final byte[] buffer = new byte[2048];
		try
		{
			while (packets.size() < count)
			{
				final DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				peer.receive(datagram);
				packets.add(Arrays.copyOf(buffer, datagram.getLength()));
			}
		}
		catch (final SocketTimeoutException e)
		{
			// fewer came
		}
		return packets;
	}

	/** 2 s of a 440 Hz tone as 8 kHz 16-bit mono little-endian PCM */
	static byte[] tone()
	{
		final byte[] pcm = new byte[32000];
		for (int i = 0; i < pcm.length / 2; i++)
		{
			final short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static byte[] wav(final byte[] pcm) throws Exception
	{
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2),
				javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	static int seq(final byte[] rtp)
	{
		return (rtp[2] & 0xFF) << 8 | rtp[3] & 0xFF;
	}

	static long ts(final byte[] rtp)
	{
		return RtpPacketCodec.parse(rtp).timestamp;
	}

	@Test
	void speechEncodedForTheCallsCodec() throws Exception
	{
		final byte[] pcm = tone();
		for (final int payloadType: new int[] {0, 8, 18})
		{
			sender = new RtpSender(transport, "Speech", new WavMicrophone(wav(pcm)));
			final SrtpSession session = client(payloadType);
			sender.addClient(session);
			sender.start();
			final List<byte[]> packets = receive(10);
			sender.stopSending();
			assertEquals(10, packets.size());
			final ProcessingTask expected = payloadType == 0 ? new MuLawEncoder() : payloadType == 8 ? new ALawEncoder() : new SpeechEncoder();
			for (int i = 0; i < packets.size(); i++)
			{
				final RtpPacket packet = RtpPacketCodec.parse(packets.get(i));
				assertEquals(payloadType, packet.payloadType);
				assertEquals(160L * i, packet.timestamp - ts(packets.get(0)));
				assertEquals(session.ssrcIndex, (int) packet.ssrc);
				assertArrayEquals(expected.process(Arrays.copyOfRange(pcm, 320 * i, 320 * i + 320)), packet.data);
			}
			assertEquals(payloadType == 18 ? 20 : 160, RtpPacketCodec.parse(packets.get(0)).data.length);
		}
	}

	@Test
	void aLawEncodesEveryDecodedCodeBackToItself()
	{
		final byte[] codes = new byte[256];
		for (int i = 0; i < codes.length; i++)
			codes[i] = (byte) i;
		assertArrayEquals(codes, new ALawEncoder().process(new PcmaDecoder().process(codes)));
	}

	@Test
	void digitsSentAsTheirEvents() throws Exception
	{
		sender = new RtpSender(transport, "Digits");
		sender.start();
		final SrtpSession session = client(0);
		sender.addClient(session);
		final DigitWriterThread digits = new DigitWriterThread(sender, session, 101, "5#");
		sender.receivers.add(digits);
		digits.start();
		final List<byte[]> packets = receive(22);
		digits.join(3000);
		assertFalse(sender.receivers.contains(digits));
		assertEquals(22, packets.size());
		for (int i = 0; i < 22; i++)
		{
			final RtpPacket packet = RtpPacketCodec.parse(packets.get(i));
			final int j = i % 11;
			assertEquals(101, packet.payloadType);
			assertEquals(j == 0, packet.marker);
			assertEquals(i < 11 ? 5 : 11, packet.data[0]);
			assertEquals(j >= 8, (packet.data[1] & 0x80) != 0, "end bit");
			assertEquals(160 * Math.min(j + 1, 9), (packet.data[2] & 0xFF) << 8 | packet.data[3] & 0xFF, "duration");
			// one timestamp for all packets of an event, the next event later
			assertEquals(ts(packets.get(i - j)), packet.timestamp);
			if (i > 0)
				assertEquals((seq(packets.get(i - 1)) + 1) & 0xFFFF, packet.sequenceNumber);
		}
		assertTrue(ts(packets.get(11)) > ts(packets.get(0)));
	}

	@Test
	void pcapReplayedPacketForPacket(@TempDir final File dir) throws Exception
	{
		final List<PayloadChunk> chunks = new ArrayList<>();
		for (int i = 0; i < 25; i++)
		{
			final RtpPacket p = new RtpPacket();
			p.version = 2;
			p.payloadType = 8;
			p.sequenceNumber = 40000 + i;
			p.timestamp = 1000 + 160L * i;
			p.ssrc = 77;
			p.data = new byte[160];
			Arrays.fill(p.data, (byte) i);
			chunks.add(new PayloadChunk(20_000_000L * i, RtpPacketCodec.serialize(p)));
		}
		final File file = new File(dir, "a.pcap");
		PcapWriter.write(file, chunks, 4000, 4002);

		sender = new RtpSender(transport, file.getPath());
		final SrtpSession session = client(0);
		sender.addClient(session);
		final long start = System.currentTimeMillis();
		sender.start();
		final List<byte[]> packets = receive(26);
		final long took = System.currentTimeMillis() - start;
		assertEquals(25, packets.size());
		assertTrue(took >= 400, "paced by the capture times: " + took);
		assertEquals(160, sender.pcapTimestampScale);
		assertFalse(sender.hasClient(session));
		for (int i = 0; i < 25; i++)
		{
			final RtpPacket packet = RtpPacketCodec.parse(packets.get(i));
			assertEquals(8, packet.payloadType);
			assertEquals(session.ssrcIndex, (int) packet.ssrc);
			assertEquals(160L * i, packet.timestamp - ts(packets.get(0)));
			assertEquals((seq(packets.get(0)) + i) & 0xFFFF, packet.sequenceNumber);
			assertArrayEquals(Arrays.copyOfRange(chunks.get(i).payload, 12, 172), packet.data);
		}
	}

	@Test
	void pcapPlayedForTheDurationGiven(@TempDir final File dir) throws Exception
	{
		final List<PayloadChunk> chunks = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			chunks.add(new PayloadChunk(20_000_000L * i, VideoReceiveTest.rtp(i, 160L * i, false, new byte[] {(byte) i})));
		final File file = new File(dir, "b.pcap");
		PcapWriter.write(file, chunks, 4000, 4002);
		sender = new RtpSender(transport, file.getPath());
		final SrtpSession session = client(0);
		sender.addClient(session, 500);
		sender.start();
		final List<byte[]> packets = receive(100);
		// the 100 ms file repeats for 500 ms, its timestamps going on
		assertTrue(packets.size() >= 20 && packets.size() <= 26, "" + packets.size());
		assertEquals(800L, ts(packets.get(5)) - ts(packets.get(0)));
		assertEquals(0, RtpPacketCodec.parse(packets.get(5)).data[0]);
	}

	@Test
	void mp4SentAndDecoded(@TempDir final File dir) throws Exception
	{
		final File file = new File(dir, "v.mp4");
		final SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
		for (int i = 0; i < 10; i++)
			encoder.encodeNativeFrame(VideoReceiveTest.picture(i, ColorSpace.RGB));
		encoder.finish();

		Settings.getInstance().videoOn = true;
		final VideoReceiver receiver = new VideoReceiver("mp4");
		sender = new RtpSender(transport, file.getPath());
		assertTrue(sender.isVideoFile());
		sender.addClient(client(96));
		sender.start();
		final List<byte[]> packets = receive(1000);
		for (final byte[] packet: packets)
			receiver.onPacket(packet, packet.length);
		VideoReceiveTest.waitFor(() -> receiver.decodedCount.get() == 10);
		receiver.stop();
		assertEquals(10, receiver.decodedCount.get());
	}

	@Test
	void largeNalUnitsSentInFragments()
	{
		final byte[] nal = new byte[3000];
		nal[0] = 0x65;
		final List<byte[]> payloads = RtpSender.packetize(List.of(new byte[] {0x67, 1}, nal));
		assertEquals(4, payloads.size());
		assertArrayEquals(new byte[] {0x67, 1}, payloads.get(0));
		assertEquals(0x7C, payloads.get(1)[0]);
		assertEquals((byte) 0x85, payloads.get(1)[1]);
		assertEquals(0x05, payloads.get(2)[1]);
		assertEquals(0x45, payloads.get(3)[1]);
		assertEquals(2999, payloads.get(1).length + payloads.get(2).length + payloads.get(3).length - 6);
	}
}
