package unnamed;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives the RTP packets of a video stream, hands them to the depacketizer and decodes the
 * reassembled access units into pictures.
 */
public final class VideoReceiver implements RtpPacketListener, NalSink
{
	public static void setGlobalListener(final VideoPanel l)
	{
		globalListener = l;
	}

	private static volatile VideoPanel globalListener;
	private static final List<VideoPanel> listeners = new CopyOnWriteArrayList<VideoPanel>();

	public static void addListener(final VideoPanel l)
	{
		listeners.add(l);
	}

	public static void removeListener(final VideoPanel l)
	{
		listeners.remove(l);
	}

    final BlockingQueue<byte[]> packetQueue=new ArrayBlockingQueue<>(1024);
	private final String name; // to distinguish in logs
	final H264Depacketizer jitterBuffer;
	private final H264ImageDecoder decoder;

	public final AtomicLong decodedCount=new AtomicLong();
	private final AtomicLong errorCount=new AtomicLong();
	private final AtomicLong droppedCount=new AtomicLong();
	volatile boolean queueOverflowed = false; // RTP packets were dropped by the queue - need to restart with a key frame

	volatile boolean closed=false;
	public volatile boolean enabled=true;
	public volatile String pendingResync; // new parameter sets for the depacketizer, applied by the receiver thread
	private Thread receiveThread;
	private volatile int width;
	private volatile int height;
	private volatile double fps;
	private volatile long startTimeMillis;
	private long windowStartMillis;
	private long windowFrames;

	/** The transport and port this receiver is registered on, released by stop() */
	private SocketManager sockets;
	private int videoPort;

	/**
	 * Starts the video of a call whose SDP offers H.264: a receiver named after the call, given
	 * the SDP's sprop-parameter-sets and registered for the packets of the call's local video port.
	 * @param sdp the remote side's session description, which describes the video it sends
	 * @return the receiver, or null when the SDP offers no H.264 or the transport is not UDP
	 */
	public static VideoReceiver forCall(final String name, final SessionDescription sdp, final SipTransport transport, final int videoPort)
	{
		final RtpMap h264;
		if (sdp == null || !(transport instanceof SocketManager) || (h264 = SdpManager.findH264(sdp)) == null) return null;
		final VideoReceiver receiver = new VideoReceiver(name);
		// the fmtp text holds more parameters than the parameter sets, e.g.
		// "profile-level-id=42e01f;packetization-mode=1;sprop-parameter-sets=Z0LgH9oFAe0IAAADAAgAAAMBlHjBlQ==,aM4yyA=="
		if (h264.encodingParameters != null)
			for (final String parameter: h264.encodingParameters.split(";"))
				if (parameter.trim().startsWith("sprop-parameter-sets="))
					receiver.pendingResync = parameter.trim().substring(21);
		receiver.sockets = (SocketManager) transport;
		receiver.videoPort = videoPort;
		receiver.sockets.addListener(videoPort, receiver);
		return receiver;
	}

	public VideoReceiver(final String name)
	{
		this(name, new H264ImageDecoder());
	}

	private VideoReceiver(final String name, final H264ImageDecoder decoder)
	{
		this.name = name;
		this.decoder = decoder;
		this.jitterBuffer = new H264Depacketizer(this);
		// in case the stream started without SDP params - decoding starts from the next key frame
		this.jitterBuffer.addParameterSets(null);
	}

	private final AtomicLong discardedCount=new AtomicLong(), discardedBytes=new AtomicLong();


	@Override
	public void onPacket(final byte[] data, final int packetSize)
	{
		if(closed||packetSize<12) return;
		// does not decode - data is not even copied if video is off
		if(!enabled||!Settings.getInstance().videoOn)
		{
		   final long c = discardedCount.incrementAndGet();
		   if (c == 1) SipLogger.logInfo("Video "+this.name+": the first video packet arrived and is discarded (video is not processed)");
		    discardedBytes.addAndGet(packetSize);
		   return;
		}

		byte[] actual = packetSize == data.length?data:Arrays.copyOf(data, packetSize);
		startReceiver();
		if (!packetQueue.offer(actual))
		{
			packetQueue.poll();
			packetQueue.offer(actual);
			droppedCount.incrementAndGet();
			queueOverflowed = true;
		}
	}

	private synchronized void startReceiver()
	{
		if(receiveThread!=null||closed) return;
		startTimeMillis=System.currentTimeMillis();
		windowStartMillis=startTimeMillis;
		receiveThread=new Thread(new VideoPacketReceiver(this),"VideoRx-"+name);receiveThread.setDaemon(true);
		receiveThread.start();
	}

	/**
	 * Reassembled access unit comes from jitterBuffer - decode it into pixels
	 */
	@Override
	public void accept(final byte[] accessUnit)
	{
		final BufferedImage image;
		try
		{
			image=this.decoder.decode(accessUnit);
		}
		catch(final Throwable e)
		{
			if (this.errorCount.incrementAndGet()==1) SipLogger.logSevere("Video "+this.name+": cannot decode a frame: "+e);
			this.jitterBuffer.waitingForKeyFrame=true;
			return;
		}

		if (image==null) return;
		this.width=image.getWidth(); this.height=image.getHeight();
		this.decodedCount.incrementAndGet();
		this.windowFrames++;
		final long now = System.currentTimeMillis();
		if (now-this.windowStartMillis>=1000)
		{
			this.fps=(this.windowFrames*1000.0/(now-this.windowStartMillis));
			this.windowStartMillis=now; this.windowFrames=0;
		}
		final VideoPanel global = VideoReceiver.globalListener;
		if(global != null || !listeners.isEmpty())
		{
			final long lost = this.jitterBuffer.lostPackets;
			final long parts = this.jitterBuffer.incompleteCount;
            final long errors = this.errorCount.get();
			final String problems = (lost+parts+errors==0?"none":lost+" lost, "+parts+" damaged, "+errors+" errors");
			final String caption=String.format("Call %s: %dx%d, %.1f fps, %d kbit/s\n%d pictures decoded\nProblems: %s", this.name, this.width, this.height,
                    this.fps,bitrateKbps(),this.decodedCount.get(),problems);
			if(global!=null)
				global.onFrame(image,caption);
			for(final var l: listeners)
				l.onFrame(image, caption);
		}
	}

	private long bitrateKbps()
	{
		final long sec = Math.max(1,(System.currentTimeMillis()-this.startTimeMillis)/1000);
		return ((this.jitterBuffer.byteCount << 3) / 1000)/sec;
	}

	public void stop()
	{
		if(!this.closed && this.startTimeMillis!=0) SipLogger.logInfo("Video "+String.format("%s   %dx%d   %.1f fps   %d kbit/s   frames %d   lost packets %d   damaged frames %d   decode errors %d", this.name, this.width, this.height, this.fps, bitrateKbps(), this.decodedCount.get(), this.jitterBuffer.lostPackets, this.jitterBuffer.incompleteCount, this.errorCount.get()));
		if(!this.closed&&discardedCount.get() > 0) SipLogger.logInfo("Video "+this.name+": "+discardedCount.get()+" packets ("+discardedBytes.get()+" bytes) were received and discarded, video is not processed");
		this.closed=true;
		if (this.sockets != null) this.sockets.removeListener(this.videoPort);
		final Thread t;
		synchronized(this)
		{
			t=this.receiveThread;
		}
		if (t!=null) t.interrupt();
		this.decoder.close();
	}
}
