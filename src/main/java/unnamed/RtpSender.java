/*
 * The RTP sender of one media source, shared by every call that uses that source. The source is
 * its name: the built-in Echo, Speech and Digits, a pcap file, or an MP4 video file. Every 20 ms
 * the thread sends to each client session, with the session's own sequence number, timestamp and
 * SSRC: first a packet queued on the session (the DTMF events of a DigitWriterThread), else the
 * source's own media. Speech reads 20 ms of PCM from the sound device and encodes it for the
 * session's payload type; a pcap file is replayed packet by packet at its captured times; a video
 * file sends its H.264 access units at their timestamps. Echo and Digits have no media of their
 * own: echo is sent back by the RTP reader, and Digits only carries the queued events.
 */
package unnamed;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Sends the RTP of one source to all sessions that use it.
 */
public final class RtpSender extends Thread {

	/** Largest RTP payload of a video packet; a bigger NAL unit is sent in FU-A fragments */
	private static final int MAX_VIDEO_PAYLOAD = 1200;

	public final String sourceName;
	/**
	 * Timestamp step of one 20 ms packet: 160 at 8 kHz, or the step most often seen in a pcap
	 * file. DTMF events sent through this sender count their durations in it.
	 */
	public int pcapTimestampScale = 160;
	/** The digit threads queueing events for the clients; each removes itself when done */
	public final List<DigitWriterThread> receivers = new CopyOnWriteArrayList<DigitWriterThread>();

	private final SipTransport transport;
	private final AudioOutput microphone;
	private final Map<SrtpSession, Stream> clients = new ConcurrentHashMap<SrtpSession, Stream>();
	private volatile boolean stopped = false;

	/** The RTP packets of a pcap source with their capture times in ms, read in run */
	private List<UdpPacket> pcapPackets;
	/** The access units of a video file source, read in run */
	private Mp4VideoSource video;

	/** What the sender keeps per client */
	private static final class Stream {
		long startMillis;
		long durationMillis;
		long baseTimestamp;
		int next;
		long loopOffsetMillis;
		long loopOffsetTicks;
		ProcessingTask encoder;
		long eventTimestamp;
	}

	public RtpSender(SipTransport transport, String sourceName) {
		this(transport, sourceName, Settings.getInstance().audioDevice);
	}

	/**
	 * @param microphone the sound device Speech reads from
	 */
	RtpSender(SipTransport transport, String sourceName, AudioOutput microphone) {
		super("RTP-" + sourceName);
		setDaemon(true);
		this.transport = transport;
		this.sourceName = sourceName;
		this.microphone = microphone;
	}

	/**
	 * Echo, Speech and Digits are built in; every other name is a file (or a device name).
	 */
	public static boolean isBuiltinSource(String name) {
		return "Echo".equalsIgnoreCase(name) || "Speech".equalsIgnoreCase(name) || "Digits".equalsIgnoreCase(name);
	}

	public final boolean isVideoFile() {
		String name = sourceName.toLowerCase();
		return name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov");
	}

	private boolean isPcapFile() {
		String name = sourceName.toLowerCase();
		return name.endsWith(".pcap") || name.endsWith(".cap");
	}

	/** Adds a session; a file source plays to it once from its start */
	public final void addClient(SrtpSession session) {
		addClient(session, 0);
	}

	/**
	 * Adds a session. A file source plays to it for durationMillis, repeating the file when it is
	 * shorter and cutting it when it is longer; 0 plays the file once.
	 */
	public final void addClient(SrtpSession session, long durationMillis) {
		if (session == null) return;
		Stream stream = new Stream();
		stream.startMillis = System.currentTimeMillis();
		stream.durationMillis = durationMillis;
		if (session.ssrcIndex == 0) session.ssrcIndex = ThreadLocalRandom.current().nextInt() | 1;
		stream.baseTimestamp = session.lastTimestamp;
		clients.put(session, stream);
	}

	public final void removeClient(SrtpSession session) {
		if (session != null) clients.remove(session);
	}

	public final boolean hasClient(SrtpSession session) {
		return session != null && clients.containsKey(session);
	}

	public final void removeReceiver(DigitWriterThread receiver) {
		receivers.remove(receiver);
	}

	/** Ends the thread, its digit threads and its clients */
	public final void stopSending() {
		stopped = true;
		for (DigitWriterThread receiver : receivers) {
			receiver.stopRequested = true;
			receiver.interrupt();
		}
		clients.clear();
		interrupt();
	}

	@Override
	public final void run() {
		try {
			if (isVideoFile()) {
				video = Mp4VideoSource.open(new File(sourceName));
				SipLogger.logInfo("RTP " + sourceName + ": " + video.frames.size() + " video frames, " + video.width + "x" + video.height + ", " + video.durationMillis + " ms");
			} else if (isPcapFile()) {
				pcapPackets = readPcap(new File(sourceName));
			} else if ("Speech".equalsIgnoreCase(sourceName)) {
				// the sound device's lines are opened on first use
				if (microphone != null && !microphone.isOpen()) microphone.open();
			} else if (!isBuiltinSource(sourceName)) {
				SipLogger.logWarning("RTP: no media source is known as '" + sourceName + "'; only queued packets are sent");
			}
		} catch (Exception e) {
			SipLogger.logWarning("RTP: cannot read " + sourceName + ": " + e.getMessage());
		}

		long next = System.currentTimeMillis();
		while (!stopped) {
			byte[] pcm = null;
			if ("Speech".equalsIgnoreCase(sourceName) && microphone != null && !clients.isEmpty()) {
				// 320 bytes, 20 ms; the device paces this read
				pcm = microphone.read();
			}
			long now = System.currentTimeMillis();
			for (Map.Entry<SrtpSession, Stream> entry : clients.entrySet()) {
				try {
					sendTo(entry.getKey(), entry.getValue(), pcm, now);
				} catch (RuntimeException e) {
					SipLogger.logThrottled("rtp sender " + e.getClass().getName(), getName() + ": a packet could not be sent", e);
				}
			}
			next += 20;
			long wait = next - System.currentTimeMillis();
			if (wait < -200) next = System.currentTimeMillis(); // far behind: do not send in a burst
			try {
				if (wait > 0) Thread.sleep(wait);
			} catch (InterruptedException e) {
				// stopSending interrupts
			}
		}
	}

	/** One 20 ms step for one client */
	private void sendTo(SrtpSession session, Stream stream, byte[] pcm, long now) {
		RtpPacket queued = session.pollPacket();
		if (queued != null) {
			// All packets of one DTMF event carry the timestamp of its first, marked packet.
			if (queued.marker) stream.eventTimestamp = session.lastTimestamp;
			queued.version = 2;
			queued.sequenceNumber = nextSequence(session);
			queued.timestamp = stream.eventTimestamp & 0xFFFFFFFFL;
			queued.ssrc = session.ssrcIndex & 0xFFFFFFFFL;
			send(session, RtpPacketCodec.serialize(queued));
			session.lastTimestamp += pcapTimestampScale;
			return;
		}
		if (pcm != null) {
			ProcessingTask encoder = stream.encoder;
			if (encoder == null) {
				encoder = stream.encoder = encoderFor(session.payloadType);
				if (encoder == null) return;
			}
			byte[] payload = encoder.process(pcm);
			if (payload.length > 0) {
				RtpPacket packet = new RtpPacket();
				packet.version = 2;
				packet.payloadType = session.payloadType;
				packet.sequenceNumber = nextSequence(session);
				packet.timestamp = session.lastTimestamp & 0xFFFFFFFFL;
				packet.ssrc = session.ssrcIndex & 0xFFFFFFFFL;
				packet.data = payload;
				send(session, RtpPacketCodec.serialize(packet));
			}
			session.lastTimestamp += 160;
		} else if (pcapPackets != null) {
			sendPcap(session, stream, now);
		} else if (video != null) {
			sendVideo(session, stream, now);
		}
	}

	private ProcessingTask encoderFor(int payloadType) {
		switch (payloadType) {
			case 0:
				return new MuLawEncoder();
			case 8:
				return new ALawEncoder();
			case 18:
				return new SpeechEncoder();
			default:
				SipLogger.logRepeatedWarning("speech-codec", "RTP speech: payload type " + payloadType + " cannot be encoded; PCMU (0), PCMA (8) and G.729 (18) can");
				return null;
		}
	}

	/** Sends the captured packets that are due, with this client's sequence, timestamp and SSRC */
	private void sendPcap(SrtpSession session, Stream stream, long now) {
		List<UdpPacket> packets = pcapPackets;
		if (packets.isEmpty()) {
			removeClient(session);
			return;
		}
		long first = packets.get(0).timestamp;
		long firstTs = rtpTimestamp(packets.get(0).data);
		long elapsed = now - stream.startMillis;
		while (true) {
			if (stream.durationMillis > 0 && elapsed >= stream.durationMillis) {
				removeClient(session);
				return;
			}
			if (stream.next >= packets.size()) {
				if (stream.durationMillis <= 0) {
					removeClient(session);
					return;
				}
				// repeat the file after its last packet
				UdpPacket last = packets.get(packets.size() - 1);
				stream.loopOffsetMillis += last.timestamp - first + 20;
				stream.loopOffsetTicks += ((rtpTimestamp(last.data) - firstTs) & 0xFFFFFFFFL) + pcapTimestampScale;
				stream.next = 0;
			}
			UdpPacket packet = packets.get(stream.next);
			if (packet.timestamp - first + stream.loopOffsetMillis > elapsed) return;
			stream.next++;
			long ts = stream.baseTimestamp + stream.loopOffsetTicks + ((rtpTimestamp(packet.data) - firstTs) & 0xFFFFFFFFL);
			session.lastTimestamp = ts;
			send(session, NalUtil.rewriteRtpHeader(packet.data, nextSequence(session), ts & 0xFFFFFFFFL, session.ssrcIndex, packet.data[1] & 0x7F));
		}
	}

	/** Sends the access units that are due, packetized as single NAL units or FU-A fragments */
	private void sendVideo(SrtpSession session, Stream stream, long now) {
		List<AccessUnit> frames = video.frames;
		long elapsed = now - stream.startMillis;
		while (true) {
			if (stream.durationMillis > 0 && elapsed >= stream.durationMillis) {
				removeClient(session);
				return;
			}
			if (stream.next >= frames.size()) {
				if (stream.durationMillis <= 0) {
					removeClient(session);
					return;
				}
				stream.loopOffsetMillis += video.durationMillis;
				stream.loopOffsetTicks += video.durationMillis * 90;
				stream.next = 0;
			}
			AccessUnit frame = frames.get(stream.next);
			if (frame.ptsMillis + stream.loopOffsetMillis > elapsed) return;
			stream.next++;
			long ts = (stream.baseTimestamp + stream.loopOffsetTicks + frame.ptsTicks) & 0xFFFFFFFFL;
			session.lastTimestamp = ts;
			List<byte[]> payloads = frame.cachedNalUnits;
			if (payloads == null) frame.cachedNalUnits = payloads = packetize(frame.nalUnits);
			for (int i = 0; i < payloads.size(); i++) {
				RtpPacket packet = new RtpPacket();
				packet.version = 2;
				packet.marker = i == payloads.size() - 1;
				packet.payloadType = session.payloadType;
				packet.sequenceNumber = nextSequence(session);
				packet.timestamp = ts;
				packet.ssrc = session.ssrcIndex & 0xFFFFFFFFL;
				packet.data = payloads.get(i);
				send(session, RtpPacketCodec.serialize(packet));
			}
		}
	}

	/** The RTP payloads of an access unit (RFC 6184): a NAL unit whole, or in FU-A fragments */
	static List<byte[]> packetize(List<byte[]> nalUnits) {
		List<byte[]> payloads = new ArrayList<byte[]>();
		for (byte[] nal : nalUnits) {
			if (nal.length <= MAX_VIDEO_PAYLOAD) {
				payloads.add(nal);
				continue;
			}
			for (int pos = 1; pos < nal.length; pos += MAX_VIDEO_PAYLOAD - 2) {
				int len = Math.min(MAX_VIDEO_PAYLOAD - 2, nal.length - pos);
				byte[] fragment = new byte[len + 2];
				fragment[0] = (byte) ((nal[0] & 0xE0) | 28);
				fragment[1] = (byte) ((nal[0] & 0x1F) | (pos == 1 ? 0x80 : 0) | (pos + len == nal.length ? 0x40 : 0));
				System.arraycopy(nal, pos, fragment, 2, len);
				payloads.add(fragment);
			}
		}
		return payloads;
	}

	private static int nextSequence(SrtpSession session) {
		int sequence = (session.sequenceOffset + (int) session.packetCount) & 0xFFFF;
		session.lastSequence = sequence;
		session.packetCount++;
		return sequence;
	}

	private static long rtpTimestamp(byte[] rtp) {
		return ((long) (rtp[4] & 0xFF)) << 24 | (rtp[5] & 0xFF) << 16 | (rtp[6] & 0xFF) << 8 | rtp[7] & 0xFF;
	}

	private void send(SrtpSession session, byte[] bytes) {
		SipPacket packet = new SipPacket(new InetSocketAddress(session.remoteAddress, session.remotePort), bytes);
		packet.localAddress = session.localAddress;
		packet.localPort = session.localPort;
		packet.sent = true;
		transport.processPacket(packet, session);
		session.addBytesSent(bytes.length);
	}

	/**
	 * Reads the RTP packets of a pcap file (UDP, version 2, no RTCP) and sets the timestamp step
	 * to the one most often seen between packets.
	 */
	private List<UdpPacket> readPcap(File file) {
		List<UdpPacket> packets = new ArrayList<UdpPacket>();
		PcapReader reader = new PcapReader();
		if (reader.open(file.getPath()) != 0) {
			SipLogger.logWarning("RTP: " + file + " is not a pcap file that can be read");
			return packets;
		}
		Map<Long, Integer> steps = new HashMap<Long, Integer>();
		try {
			Packet packet;
			while ((packet = reader.nextPacket()) != Packet.EMPTY) {
				if (!(packet instanceof UdpPacket)) continue;
				byte[] data = ((UdpPacket) packet).data;
				int type = data.length < 12 ? -1 : data[1] & 0xFF;
				if (type < 0 || (data[0] & 0xC0) != 0x80 || (type >= 200 && type <= 204)) continue;
				if (!packets.isEmpty()) {
					long step = (rtpTimestamp(data) - rtpTimestamp(packets.get(packets.size() - 1).data)) & 0xFFFFFFFFL;
					if (step > 0 && step < 65536) steps.merge(step, 1, Integer::sum);
				}
				packets.add((UdpPacket) packet);
			}
		} finally {
			reader.close();
		}
		steps.entrySet().stream().max(Map.Entry.comparingByValue()).ifPresent(e -> pcapTimestampScale = e.getKey().intValue());
		SipLogger.logInfo("RTP " + sourceName + ": " + packets.size() + " RTP packets, timestamp step " + pcapTimestampScale);
		return packets;
	}
}
