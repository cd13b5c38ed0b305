/*
 * Loads every H.264 video frame of an MP4 file into memory as NAL unit lists, using JCodec's
 * MP4Demuxer. Files over 200 MB, tracks that are not H.264 and more than 100000 frames are
 * rejected. The SPS and PPS are taken from the codec private data, or from the first frame that
 * carries them, and are prepended to keyframes that lack them. Each frame gets a millisecond time
 * and a 90 kHz timestamp relative to the first packet. All failures surface as IOException, which
 * open throws without declaring it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

/**
 * All the video frames of an MP4 file, read into memory using JCodec as lists of H.264 NAL
 * units. Limits are provided so that a random large file cannot be loaded entirely.
 */
public final class Mp4VideoSource
{
	public final List<AccessUnit> frames = new ArrayList<AccessUnit>();
	private byte[] sps, pps;
	public int width, height; // from the metadata
	public long durationMillis; // total duration
	private long bytesRead;

	private Mp4VideoSource()
	{
	}

	/**
	 * Never returns null; on failure the IOException propagates even though the signature declares
	 * none.
	 */
	public static Mp4VideoSource open(final File file)
	{
		try
		{
			if (!file.isFile())
				throw new IOException("file not found: " + file);
			// 209715200 is 200 × 1024 × 1024 bytes.
			if (file.length() > 209715200L) // 200 MB
				throw new IOException("the file is bigger than 200 MB: " + file);
			final Mp4VideoSource source = new Mp4VideoSource();
			MP4Demuxer demuxer = null;
			SeekableByteChannel channel = null;
			try
			{
				channel = NIOUtils.readableChannel(file);
				demuxer = MP4Demuxer.createMP4Demuxer(channel);
				final DemuxerTrack track = demuxer.getVideoTrack();
				if (track == null)
					throw new IOException("no video track in " + file);
				final DemuxerTrackMeta meta = track.getMeta();
				if (meta.getCodec() != Codec.H264)
					throw new IOException("the video of " + file + " is " + meta.getCodec()
							+ ", only H.264 can be sent");

				// Width and height stay 0 when the metadata has no size.
				if (meta.getVideoCodecMeta() != null && meta.getVideoCodecMeta().getSize() != null)
				{
					source.width = meta.getVideoCodecMeta().getSize().getWidth();
					source.height = meta.getVideoCodecMeta().getSize().getHeight();
				}
				// the parameter sets (avcC) - to insert them before the slices
				if (meta.getCodecPrivate() != null)
				{
					final ByteBuffer extra = meta.getCodecPrivate().duplicate();
					final byte[] data = new byte[extra.remaining()];
					extra.get(data);
					for (final byte[] nal: NalUtil.splitNalUnits(data))
					{
						// The low five header bits are the NAL unit type; only the first SPS (7)
						// and PPS (8) are kept.
						final int type = nal[0] & 0x1F;
						if (type == 7 && source.sps == null) // SPS
							source.sps = nal;
						else if (type == 8 && source.pps == null) // PPS
							source.pps = nal;
					}
				}

				Packet packet;
				long firstPtsTicks = Long.MIN_VALUE;
				long relMillis = 0;
				long frameDurationMillis = 0;
				while ((packet = track.nextFrame()) != null)
				{
					if (source.frames.size() >= 100000)
						throw new IOException("more than 100000 frames");
					final ByteBuffer bb = packet.getData().duplicate();
					final byte[] data = new byte[bb.remaining()];
					bb.get(data);
					source.bytesRead += data.length;
					final List<byte[]> nals = NalUtil.splitNalUnits(data);
					// Such a packet adds no frame and does not advance relMillis.
					if (nals.isEmpty())
						continue;
					boolean idr = false, hasSps = false, hasPps = false;
					for (final byte[] n: nals)
					{
						final int type = n[0] & 0x1F;
						idr |= type == 5; // IDR slice
						hasSps |= type == 7;
						hasPps |= type == 8;
						// memorize the parameter sets for insertion before other frames too
						if (type == 7 && source.sps == null)
							source.sps = n;
						else if (type == 8 && source.pps == null)
							source.pps = n;
					}
					List<byte[]> frameNals = nals;
					// keyframe without parameters - insert the stored sps/pps in front
					if (idr && !(hasSps && hasPps))
					{
						frameNals = new ArrayList<byte[]>();
						if (!hasSps && source.sps != null)
							frameNals.add(source.sps);
						if (!hasPps && source.pps != null)
							frameNals.add(source.pps);
						frameNals.addAll(nals);
					}

					// A timescale of at least 1 keeps the divisions below from dividing by zero.
					final int timescale = Math.max(1, packet.getTimescale());
					if (firstPtsTicks == Long.MIN_VALUE)
						firstPtsTicks = packet.getPts();
					// timestamps relative to the start: need them starting from 0
					final long ptsMs = relMillis * 1000 / timescale;
					// relMillis holds the summed durations of earlier packets in ticks, so ptsMs
					// converts that sum to milliseconds, while ts90k uses the pts offset; at
					// timescale 30000, an offset of 1001 ticks gives 1001 × 90000 / 30000 = 3003.
					final long ts90k = (packet.getPts() - firstPtsTicks) * 90000 / timescale;
					source.frames.add(new AccessUnit(Collections.unmodifiableList(frameNals),
							ptsMs, ts90k, idr));
					// Only the last packet's duration remains in frameDurationMillis; it sets the
					// total duration.
					final long dur = Math.max(1L, packet.getDuration());
					relMillis += dur;
					frameDurationMillis = dur * 1000 / timescale;
				}
				// For example, last ptsMillis 9966 plus a 33 ms frame gives 9999.
				source.durationMillis = source.frames.isEmpty() ? 0 : Math.max(1L,
						source.frames.get(source.frames.size() - 1).ptsMillis
						+ Math.max(1L, frameDurationMillis));
			}
			catch (final IOException e)
			{
				throw e;
			}
			catch (final RuntimeException e)
			{
				// RuntimeExceptions from the demuxer become an IOException naming the file, while
				// IOExceptions pass through unchanged.
				throw new IOException("cannot read " + file + ": " + e, e);
			}
			finally
			{
				// The channel is closed directly only when no demuxer was created, and close
				// failures are ignored.
				if (demuxer != null)
					try
					{
						demuxer.close();
					}
					catch (final IOException ignored)
					{
					}
				else if (channel != null)
					try
					{
						channel.close();
					}
					catch (final IOException ignored)
					{
					}
			}
			// An empty track is rejected only after the resources are closed.
			if (source.frames.isEmpty())
				throw new IOException("no video frames in " + file);
			return source;
		}
		catch (final Throwable e)
		{
			// rethrows checked exceptions (IOException) without declaring them
			throw rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original throwable is thrown unchanged; the
		// return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
