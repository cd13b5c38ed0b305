/*
 * Runs on its own thread, taking raw RTP packets from the session queue until the session closes,
 * parsing each header and passing the payload to the session's H.264 depacketizer. Pending
 * parameter-set resyncs and queue overflows are applied before each packet, and a new SSRC is
 * adopted only after two consecutive packets from it.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

final class VideoPacketReceiver implements Runnable
{
	private VideoReceiver session;

	VideoPacketReceiver(final VideoReceiver s)
	{
		this.session=s;
	}

	@Override
	public void run()
	{
		final VideoReceiver s=this.session;
		try
		{
			while (!s.closed)
			{
				// The 200 ms timeout lets the loop recheck the closed flag when no packets arrive.
				final byte[] n=s.packetQueue.poll(200, TimeUnit.MILLISECONDS);
				if (n==null) continue;
				final String resync;
				if ((resync=s.pendingResync)!=null) // hand the new parameter sets to the depacketizer
				{
					s.pendingResync=null;
					s.jitterBuffer.addParameterSets(resync);
				}
				if (s.queueOverflowed) // packets were dropped by the queue - avoid decoding with gaps
				{
					s.queueOverflowed=false;
					s.jitterBuffer.waitingForKeyFrame=true;
				}
				if (((n[0]&0xC0)>>6)!=2) continue;
				// Fixed 12-byte header plus 4 bytes per CSRC; for example, a CSRC count of 2 gives
				// start 20.
				int start=12+4*(n[0]&0x0F);
				if ((n[0]&0x10)!=0)
				{
					if (start+4>n.length) continue;
					final int ext=((n[start+2]&0xFF)<<8)|(n[start+3]&0xFF);
					start+=4+4*ext;
				}
				// With the padding bit set, the last byte holds the padding count trimmed from the
				// end.
				final int end = ((n[0]&0x20)!=0) ? n.length-(((int)n[n.length-1])&0xFF) : n.length;
				if (start>=end) continue;
				final int seq=((n[2]&0xFF)<<8)|(n[3]&0xFF);
				final long ts=(((long)n[4]&0xFF)<<24)|(((long)n[5]&0xFF)<<16)|(((long)n[6]&0xFF)<<8)|((long)n[7]&0xFF);
				final boolean mark=(n[1]&0x80)!=0;
				final long ssrc=(((long)n[8]&0xFF)<<24)|(((long)n[9]&0xFF)<<16)|(((long)n[10]&0xFF)<<8)|((long)n[11]&0xFF);
				final byte[] payload=Arrays.copyOfRange(n, start, end);
				final H264Depacketizer jb=s.jitterBuffer;
				if (!jb.ssrcKnown)
				{
					jb.ssrcKnown=true;
					jb.ssrc=ssrc;
				}
				else if (ssrc!=jb.ssrc)
				{
					// another source: switch to it only after two consecutive packets from it
					jb.foreignSsrcPackets++;
					// Masking to 16 bits makes a wrap from 65535 to 0 count as consecutive.
					if (!jb.candidatePending||ssrc!=jb.candidateSsrc||((seq-jb.candidateSeq)&0xFFFF)!=1)
					{
						jb.candidatePending=true;
						jb.candidateSsrc=ssrc;
						jb.candidateSeq=seq;
						jb.candidateTimestamp=ts;
						jb.candidateMarker=mark;
						jb.candidatePayload=payload;
						continue;
					}
					jb.candidatePending=false;
					// drop the state of the old stream and wait for a key frame of the new one
					jb.pendingNals.clear();
					jb.fragmentOpen=false;
					jb.spsBytes=null;
					jb.ppsBytes=null;
					jb.started=false;
					jb.emittedAny=false;
					jb.waitingForKeyFrame=true;
					jb.ssrc=ssrc;
					// The held first packet goes in before the current one so their order is kept.
					jb.onPacket(jb.candidateSeq, jb.candidateTimestamp, jb.candidateMarker, jb.candidatePayload);
				}
				jb.onPacket(seq, ts, mark, payload);
			}
		}
		catch (final InterruptedException ignored)
		{
		}
	}
}
