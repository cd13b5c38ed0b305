/*
 * The H.264 receive path: pictures made by jcodec's encoder, sent as RTP (single NAL units, a
 * STAP-A with the parameter sets, FU-A fragments) across the sequence number wrap, go through
 * VideoReceiver, its VideoPacketReceiver thread, H264Depacketizer and H264ImageDecoder to pictures
 * and a caption on a registered VideoPanel; after a lost packet nothing is shown until the next
 * key frame. Also the parameter sets taken from the SDP, and an MP4 read by Mp4VideoSource.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoReceiveTest
{
	/** A 64x48 dark picture with a bright square moving right, so P frames carry data */
	static Picture picture(final int n, final ColorSpace color)
	{
		final Picture p = Picture.create(64, 48, color);
		final int step = color == ColorSpace.RGB ? 3 : 1;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				for (int c = 0; c < step; c++)
					p.getData()[0][(y * 64 + x) * step + c] = (byte) ((x >= n * 4 && x < n * 4 + 16 && y < 16 ? 200 : 60) - 128);
		if (color == ColorSpace.YUV420J)
		{
			java.util.Arrays.fill(p.getData()[1], (byte) 0);
			java.util.Arrays.fill(p.getData()[2], (byte) 0);
		}
		return p;
	}

	/** The NAL units of n frames, a key frame first and every 4th */
	static List<List<byte[]>> encode(final int n)
	{
		final H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(4);
		final List<List<byte[]>> frames = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			final ByteBuffer out = encoder.encodeFrame(picture(i, ColorSpace.YUV420J), ByteBuffer.allocate(100000)).getData();
			final byte[] annexB = new byte[out.remaining()];
			out.get(annexB);
			frames.add(NalUtil.splitNalUnits(annexB));
		}
		return frames;
	}

	static byte[] rtp(final int seq, final long ts, final boolean marker, final byte[] payload)
	{
		final RtpPacket p = new RtpPacket();
		p.version = 2;
		p.payloadType = 96;
		p.marker = marker;
		p.sequenceNumber = seq & 0xFFFF;
		p.timestamp = ts;
		p.ssrc = 0x1234;
		p.data = payload;
		return RtpPacketCodec.serialize(p);
	}

	/** SPS and PPS in one STAP-A, a key frame's slice in FU-A fragments of 40 bytes, other slices whole */
	static List<byte[]> packets(final List<byte[]> nals, final int seq0, final long ts)
	{
		final List<byte[]> payloads = new ArrayList<>();
		final ByteBuffer stap = ByteBuffer.allocate(2000);
		stap.put((byte) 24);
		for (final byte[] nal: nals)
		{
			final int type = nal[0] & 0x1F;
			if (type == 7 || type == 8)
				stap.putShort((short) nal.length).put(nal);
			else if (type != 5)
				payloads.add(nal);
			else
				for (int pos = 1; pos < nal.length; pos += 38)
				{
					final int len = Math.min(38, nal.length - pos);
					final byte[] fu = new byte[len + 2];
					fu[0] = (byte) ((nal[0] & 0xE0) | 28);
					fu[1] = (byte) ((nal[0] & 0x1F) | (pos == 1 ? 0x80 : 0) | (pos + len == nal.length ? 0x40 : 0));
					System.arraycopy(nal, pos, fu, 2, len);
					payloads.add(fu);
				}
		}
		if (stap.position() > 1)
			payloads.add(0, java.util.Arrays.copyOf(stap.array(), stap.position()));
		final List<byte[]> out = new ArrayList<>();
		for (int i = 0; i < payloads.size(); i++)
			out.add(rtp(seq0 + i, ts, i == payloads.size() - 1, payloads.get(i)));
		return out;
	}

	static void waitFor(final BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}

	@Test
	void picturesDecodedAcrossTheWrapAndShownWithCaption() throws Exception
	{
		Settings.getInstance().videoOn = true;
		final VideoReceiver receiver = new VideoReceiver("1");
		final VideoPanel panel = new VideoPanel(false);
		VideoReceiver.addListener(panel);
		try
		{
			int seq = 65530;
			final int[] kinds = new int[32];
			final List<List<byte[]>> frames = encode(6);
			for (int f = 0; f < frames.size(); f++)
			{
				for (final byte[] packet: packets(frames.get(f), seq, f * 3600L))
				{
					kinds[packet[12] & 0x1F]++;
					receiver.onPacket(packet, packet.length);
					seq++;
				}
			}
			assertTrue(seq > 65536 && kinds[24] > 0 && kinds[28] > 0 && kinds[1] > 0, "the test crosses the wrap and sends STAP-A, FU-A and single NAL units");
			waitFor(() -> receiver.decodedCount.get() == 6);
			assertEquals(6, receiver.decodedCount.get());
			waitFor(() -> panel.captionText.contains("6 pictures"));
			assertTrue(panel.captionText.startsWith("Call 1: 64x48"), panel.captionText);
			assertTrue(panel.captionText.endsWith("Problems: none"), panel.captionText);
			// the bright square of the last picture is at x 20..35, the rest is dark
			assertTrue((panel.currentImage.getRGB(28, 8) & 0xFF) > 150);
			assertTrue((panel.currentImage.getRGB(50, 30) & 0xFF) < 100);
		}
		finally
		{
			VideoReceiver.removeListener(panel);
			receiver.stop();
		}
	}

	@Test
	void afterALostPacketWaitsForTheNextKeyFrame() throws Exception
	{
		Settings.getInstance().videoOn = true;
		final VideoReceiver receiver = new VideoReceiver("2");
		try
		{
			int seq = 100;
			final List<List<byte[]>> frames = encode(8);
			for (int f = 0; f < frames.size(); f++)
			{
				final List<byte[]> packets = packets(frames.get(f), seq, f * 3600L);
				seq += packets.size();
				// frame 1 (a P frame) loses its last packet: frames 1 to 3 cannot be shown, 4 is a key frame
				if (f == 1)
					packets.remove(packets.size() - 1);
				for (final byte[] packet: packets)
					receiver.onPacket(packet, packet.length);
			}
			waitFor(() -> receiver.decodedCount.get() == 5);
			Thread.sleep(200);
			assertEquals(5, receiver.decodedCount.get());
			assertTrue(receiver.jitterBuffer.lostPackets >= 1);
		}
		finally
		{
			receiver.stop();
		}
	}

	@Test
	void aPacketLateWithinItsPictureIsPutBackInOrder() throws Exception
	{
		Settings.getInstance().videoOn = true;
		final VideoReceiver receiver = new VideoReceiver("4");
		try
		{
			int seq = 100;
			final List<List<byte[]>> frames = encode(8);
			for (int f = 0; f < frames.size(); f++)
			{
				final List<byte[]> packets = packets(frames.get(f), seq, f * 3600L);
				seq += packets.size();
				// the first two packets of the key frame 4 come swapped
				if (f == 4)
					packets.add(1, packets.remove(0));
				for (final byte[] packet: packets)
					receiver.onPacket(packet, packet.length);
			}
			waitFor(() -> receiver.decodedCount.get() == 8);
			assertEquals(8, receiver.decodedCount.get());
		}
		finally
		{
			receiver.stop();
		}
	}

	@Test
	void keyFrameWithoutParameterSetsUsesTheSdpOnes() throws Exception
	{
		Settings.getInstance().videoOn = true;
		final List<byte[]> nals = encode(1).get(0);
		final StringBuilder sprop = new StringBuilder();
		final List<byte[]> slices = new ArrayList<>();
		for (final byte[] nal: nals)
			if ((nal[0] & 0x1F) == 7 || (nal[0] & 0x1F) == 8)
				sprop.append(sprop.length() == 0 ? "" : ",").append(Base64.getEncoder().encodeToString(nal));
			else
				slices.add(nal);
		final SessionDescription sdp = SdpParser.parse(("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/AVP 0\r\nm=video 4002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
				+ "a=fmtp:96 profile-level-id=42e01f;packetization-mode=1;sprop-parameter-sets=" + sprop + "\r\n").getBytes());
		final SocketManager sockets = new SocketManager(java.net.InetAddress.getLoopbackAddress(), 0);
		final VideoReceiver receiver = VideoReceiver.forCall("3", sdp, sockets, 4002);
		try
		{
			assertSame(receiver, sockets.getListener(4002));
			for (final byte[] packet: packets(slices, 1, 0))
				receiver.onPacket(packet, packet.length);
			waitFor(() -> receiver.decodedCount.get() == 1);
			assertEquals(1, receiver.decodedCount.get());
		}
		finally
		{
			receiver.stop();
			sockets.close();
		}
		assertNull(sockets.getListener(4002));
	}

	@Test
	void mp4ReadIntoAccessUnits(@TempDir final File dir) throws Exception
	{
		final File file = new File(dir, "v.mp4");
		final SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
		for (int i = 0; i < 10; i++)
			encoder.encodeNativeFrame(picture(i, ColorSpace.RGB));
		encoder.finish();

		final Mp4VideoSource source = Mp4VideoSource.open(file);
		assertEquals(10, source.frames.size());
		assertEquals(64, source.width);
		assertEquals(400, source.durationMillis);
		final AccessUnit first = source.frames.get(0), second = source.frames.get(1);
		assertTrue(first.keyFrame);
		assertEquals(7, first.nalUnits.get(0)[0] & 0x1F);
		assertEquals(8, first.nalUnits.get(1)[0] & 0x1F);
		assertEquals(40, second.ptsMillis);
		assertEquals(3600, second.ptsTicks);
		assertNotNull(new H264ImageDecoder().decode(annexB(first.nalUnits)));
	}

	static byte[] annexB(final List<byte[]> nals)
	{
		final ByteBuffer out = ByteBuffer.allocate(200000);
		for (final byte[] nal: nals)
			out.putInt(1).put(nal);
		return java.util.Arrays.copyOf(out.array(), out.position());
	}
}
