package unnamed;

import java.util.List;

/**
 * An access unit (frame): NAL units in the right order and at the right timestamp.
 */
public final class AccessUnit
{
	public List<byte[]> nalUnits;
	public final long ptsMillis; // relative timestamp from the start of the video
	public final long ptsTicks; // 90 kHz ticks from the first frame
	public final boolean keyFrame;
	public volatile List<byte[]> cachedNalUnits;

	AccessUnit(final List<byte[]> nalUnits, final long ptsMillis, final long ptsTicks,
	             final boolean keyFrame)
	{
		this.nalUnits = nalUnits;
		this.ptsMillis = ptsMillis;
		this.ptsTicks = ptsTicks;
		this.keyFrame = keyFrame;
	}
}
