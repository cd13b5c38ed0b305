/*
 * Takes raw datagrams, optionally authenticates and decrypts them with the session's
 * inboundCrypto context, and parses them into RtpPacket objects for handlePacket. handlePacket
 * keeps only payload types 0, 8 and 18 from one source, drops repeated or late sequence numbers,
 * and decodes the payload with a decoder chosen by payload type. Decoded chunks go into the
 * AudioPlayer queue, which drops its oldest entries when full, and playback is then started.
 * Nothing is processed unless running is true, and handlePacket is synchronized so the stream
 * fields stay consistent across calling threads.
 */
package unnamed;

/**
 * Receives RTP audio packets (payload types 0, 8 and 18) and queues the decoded audio for playback.
 */
public final class AudioStreamReceiver
{
	private final AudioPlayer packetBuffer;
	/**
	 * Turns UDP packets into useable objects (AKA parses them).
	 */
	private RtpPacketCodec packetParser;
	private ProcessingTask decoder;
	/**
	 * Holds packet.ssrc of the source being followed.
	 */
	private long lastTimestamp;
	/**
	 * System.nanoTime of the last accepted packet, used by the one-second source-switch rule.
	 */
	private long lastArrival;
	/**
	 * -1 means no packet accepted yet, so the next packet always builds a decoder and skips the
	 * sequence check.
	 */
	private int lastPayloadType = -1;
	private int lastSequence = -1;
	private boolean started = false;

	public volatile boolean running = false;

	public AudioStreamReceiver()
	{
		this(Settings.getInstance().audioDevice);
	}

	/**
	 * @param audioDevice the sound device the decoded audio is played on
	 */
	AudioStreamReceiver(final AudioOutput audioDevice)
	{
		this.packetParser = new RtpPacketCodec();
		this.packetBuffer = new AudioPlayer(audioDevice);
	}

	public final void receive(final byte[] data, final SrtpSession srtpSession)
	{
		if (!this.running)
		{
			return;
		}
		else
		{
			final SrtpContext decryptionContext;
			RtpPacket packet;

			if ((decryptionContext = srtpSession != null ? srtpSession.inboundCrypto : null) != null)
			{
				// The auth tag length is passed so the tail is kept apart from the payload; it is
				// 0 when authentication is off.
				packet = this.packetParser.parseWithTail(data, decryptionContext.authEnabled ? decryptionContext.authTagLength : 0);
				if (packet == null)
				{
					return;
				}

				if (!srtpSession.verifyAndDecrypt(packet, data))
				{
					return;
				}
			}
			else
			{
				packet = this.packetParser.parse(data);
			}

			this.handlePacket(packet);
			return;
		}
	}

	private synchronized void handlePacket(final RtpPacket packet)
	{
		if (!this.running)
		{
			return;
		}
		else if (packet == null)
		{
			return;
		}
		else
		{
			final int packetPayloadType = packet.payloadType;
			if (packetPayloadType != 0 && packetPayloadType != 8 && packetPayloadType != 18)
			{
				return;
			}
			else
			{
				final long currentTimeNanos = System.nanoTime();
				// Another ssrc is adopted only on the first packet or after 1,000,000,000 ns of
				// silence from the current source; otherwise its packets are dropped. Resetting
				// type and sequence forces a new decoder and accepts any first sequence.
				if (!this.started || packet.ssrc != this.lastTimestamp)
				{
					if (!this.started || currentTimeNanos - this.lastArrival >= 1000000000L)
					{
						this.started = true;
						this.lastTimestamp = packet.ssrc;
						this.lastPayloadType = -1;
						this.lastSequence = -1;
					}
					else
					{
						return;
					}
				}

				this.lastArrival = currentTimeNanos;
				final int currentSequence = packet.sequenceNumber & 0xFFFF;
				// The difference is taken modulo 65536: after 65535, sequence 2 gives 3 and is
				// kept, while 100 after 105 gives 65531 > 32768 and is dropped.
				final int sequenceDelta;
				// drop duplicate and late packets
				if (this.lastSequence >= 0 && ((sequenceDelta = currentSequence - this.lastSequence & 0xFFFF) == 0
					|| sequenceDelta > 32768))
				{
					return;
				}

				this.lastSequence = currentSequence;
				// The decoder is rebuilt only when the payload type changes: 0 is PCMU, 8 PCMA,
				// anything else (only 18 gets here) G.729.
				if (packetPayloadType != this.lastPayloadType)
				{
					if (packetPayloadType == 0)
					{
						this.decoder = new PcmuDecoder();
					}
					else if (packetPayloadType == 8)
					{
						this.decoder = new PcmaDecoder();
					}
					else
					{
						this.decoder = new G729Decoder();
					}

					this.lastPayloadType = packetPayloadType;
				}

				final byte[] decodedData;
				// An empty decode adds nothing to the queue and does not start playback.
				if ((decodedData = this.decoder.process(packet.data)).length > 0)
				{
					final AudioPlayer playerToWriteTo = this.packetBuffer;
					final byte[] newAudioChunk = decodedData;

					// When offer fails because the queue is full, the oldest chunks are discarded
					// one by one until the newest fits.
					while (!playerToWriteTo.queue.offer(newAudioChunk))
					{
						playerToWriteTo.queue.poll();
					}

					playerToWriteTo.ensureStarted();
				}
			}
		}
	}
}
