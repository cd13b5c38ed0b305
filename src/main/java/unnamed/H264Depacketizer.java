package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Turns a stream of H.264 RTP packets into complete access units.
 * <p>
 * Follows RFC 3984: single NAL units, STAP-A aggregation packets and FU-A fragmentation units are supported.
 * Access units are emitted at the RTP marker bit. Packet loss is tolerated: the decoder is paused until the next
 * complete IDR picture, then decoding resumes.
 */
public final class H264Depacketizer {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final NalSink sink;

    final List<BufferedPacket> pendingNals = new ArrayList<>();
    private long lastEmittedSeq;
    boolean flushPending;
    byte[] spsBytes, ppsBytes;

    /**
     * Set after packet loss: skip everything until an IDR picture arrives, so the decoder never sees P-frames
     * referencing pictures it no longer has.
     */
    boolean waitingForKeyFrame = true, emittedAny = false, started = false;

    private long expectedSeq, lastTimestamp;

    /** Statistics */
    private long packetCount, duplicatePackets, emittedAccessUnits, keyFrameCount, skippedNoKeyCount, unsupportedCount;
    long byteCount, lostPackets, incompleteCount, lastSeqSeen, fragmentCount, bufferedBytes;
    boolean fragmentOpen = false, seenKeyFrame = false, spsPpsSent;
    long lastKeyTimestamp;
    int nalType;
    byte[] lastAccessUnit;

    /** The source being followed, and a packet of another source that may take its place. */
    boolean ssrcKnown, candidatePending, candidateMarker;
    long ssrc, foreignSsrcPackets, candidateSsrc, candidateTimestamp;
    int candidateSeq;
    byte[] candidatePayload;

    public H264Depacketizer(NalSink sink) {
        this.sink = sink;
    }

    /**
     * Passes the parameter sets of an SDP answer (a=fmtp: sprop-parameter-sets=BASE64,BASE64). They are prepended
     * to IDR pictures that do not carry their own.
     */
    public final void addParameterSets(String spropParameterSets) {
        if (spropParameterSets == null) return;
        for (String base64 : spropParameterSets.split(",")) {
            try {
                byte[] nal = Base64.getDecoder().decode(base64.trim());
                if (nal.length > 0) {
                    int type = nal[0] & 0x1F;
                    if (type == 7) spsBytes = nal;
                    else if (type == 8) ppsBytes = nal;
                }
            } catch (IllegalArgumentException e) {
                // ignore malformed parameter sets
            }
        }
    }

    /** Feeds one RTP packet. Sequence numbers are uint16 that can wrap at any time and packets may arrive out of order or twice. */
    final void onPacket(int seq, long timestamp, boolean marker, byte[] payload) {
        packetCount++;
        byteCount += payload.length;
        if (payload.length == 0) return;

        // anchor the uint16 sequence numbers onto a monotonically growing sequence, so jumps near the wrap point
        // are neither mistaken for duplicates nor for 65000 lost packets
        long anchored;
        if (!started) {
            expectedSeq = seq;
            started = true;
            anchored = expectedSeq;
        } else {
            short diff = (short) (seq - (int) (expectedSeq & 0xFFFF));
            if (diff == 0) {
                duplicatePackets++;
                return;
            }
            if (diff > 0 && diff < 3000) {
                anchored = expectedSeq + diff;
                if (diff > 1) lostPackets += diff - 1;
                expectedSeq = anchored;
            } else if (diff < 0 && diff > -3000) {
                // a late packet of the current access unit is still useful, keep it for reordering
                anchored = expectedSeq + diff;
                if (!pendingNals.isEmpty() && (!emittedAny || anchored > lastEmittedSeq) && timestamp == lastTimestamp) {
                    boolean alreadyThere = pendingNals.stream().anyMatch(p -> p.sequenceNumber == anchored);
                    if (alreadyThere) {
                        duplicatePackets++;
                        return;
                    }
                    if (lostPackets > 0) lostPackets--;
                } else {
                    duplicatePackets++;
                    return;
                }
            } else {
                // a huge jump means a new stream - start over
                pendingNals.clear();
                emittedAny = false;
                waitingForKeyFrame = true;
                expectedSeq = anchored = seq;
            }
        }

        // a new timestamp means the previous access unit is complete even if its marker packet was lost
        if (!pendingNals.isEmpty() && timestamp != lastTimestamp) {
            flush();
        }
        lastTimestamp = timestamp;

        BufferedPacket buffered = new BufferedPacket();
        buffered.sequenceNumber = anchored;
        buffered.payload = payload;
        int insertAt = pendingNals.size();
        while (insertAt > 0 && pendingNals.get(insertAt - 1).sequenceNumber > anchored) insertAt--;
        pendingNals.add(insertAt, buffered);

        if (marker) {
            flushPending = true;
            flush();
        }
    }

    /** Assembles the NAL units of the buffered access unit and hands them to the decoder. */
    private void flush() {
        boolean afterMarker = flushPending;
        flushPending = false;
        if (pendingNals.isEmpty()) return;
        boolean complete = afterMarker;
        // check that the packets start where the last access unit ended and have no holes
        if (emittedAny && pendingNals.get(0).sequenceNumber != lastEmittedSeq + 1) complete = false;
        for (int i = 1; i < pendingNals.size(); i++) {
            if (pendingNals.get(i).sequenceNumber != pendingNals.get(i - 1).sequenceNumber + 1) complete = false;
        }

        ArrayList<byte[]> nals = new ArrayList<>();
        if (!assembleNals(nals)) complete = false;
        lastEmittedSeq = pendingNals.get(pendingNals.size() - 1).sequenceNumber;
        emittedAny = true;
        pendingNals.clear();

        if (!complete) {
            incompleteCount++;
            waitingForKeyFrame = true;
            return;
        }
        writeAccessUnit(nals);
    }

    /** @return false if the packets were not a consistent set of NAL units */
    private boolean assembleNals(ArrayList<byte[]> out) {
        boolean consistent = true;
        ByteArrayOutputStream fu = null;
        long fuExpectedSeq = 0;

        for (BufferedPacket packet : pendingNals) {
            byte[] payload = packet.payload;
            int nalType = payload[0] & 0x1F;
            if (nalType >= 1 && nalType <= 23) {
                // single NAL unit packet
                out.add(payload);
            } else if (nalType == 24) {
                // STAP-A: 2-byte length prefix for every NAL unit
                for (int pos = 1; pos + 2 <= payload.length; ) {
                    int len = ((payload[pos] & 0xFF) << 8) | (payload[pos + 1] & 0xFF);
                    pos += 2;
                    if (len == 0 || pos + len > payload.length) {
                        consistent = false;
                        break;
                    }
                    byte[] nal = new byte[len];
                    System.arraycopy(payload, pos, nal, 0, len);
                    out.add(nal);
                    pos += len;
                }
            } else if (nalType == 28) {
                // FU-A: reassemble the fragments
                if (payload.length < 3) {
                    consistent = false;
                    continue;
                }
                boolean start = (payload[1] & 0x80) != 0;
                boolean end = (payload[1] & 0x40) != 0;

                if (start) {
                    if (fu != null) consistent = false; // previous fragment was never completed
                    fu = new ByteArrayOutputStream();
                    // reconstruct the NAL unit header
                    fu.write((payload[0] & 0xE0) | (payload[1] & 0x1F));
                    fu.write(payload, 2, payload.length - 2);
                } else {
                    if (fu == null || packet.sequenceNumber != fuExpectedSeq + 1) {
                        consistent = false;
                        fu = null;
                        continue;
                    }
                    fu.write(payload, 2, payload.length - 2);
                }
                fuExpectedSeq = packet.sequenceNumber;

                if (end) {
                    out.add(fu.toByteArray());
                    fu = null;
                }
            } else {
                // STAP-B, MTAP, FU-B and reserved types are not supported
                unsupportedCount++;
                consistent = false;
            }
        }

        if (fu != null) consistent = false; // the FU-A end fragment was lost at the end of the access unit
        return consistent;
    }

    private void writeAccessUnit(ArrayList<byte[]> nals) {
        boolean containsVcl = false, containsIdr = false, hasSps = false, hasPps = false;
        int size = 0;
        for (byte[] nal : nals) {
            int type = nal[0] & 0x1F;
            if (type == 5) containsIdr = true;
            if (type >= 1 && type <= 5) containsVcl = true;
            if (type == 7) {
                hasSps = true;
                spsBytes = nal;
            } else if (type == 8) {
                hasPps = true;
                ppsBytes = nal;
            }
            size += START_CODE.length + nal.length;
        }
        if (!containsVcl) return; // no picture data

        if (waitingForKeyFrame) {
            if (!containsIdr) {
                skippedNoKeyCount++;
                return;
            }
            waitingForKeyFrame = false;
        }

        ByteArrayOutputStream unit = new ByteArrayOutputStream(size + 64);
        if (containsIdr) {
            // prepend the stored parameter sets if the access unit lacks them
            if (!hasSps && spsBytes != null) {
                unit.write(START_CODE, 0, START_CODE.length);
                unit.write(spsBytes, 0, spsBytes.length);
            }
            if (!hasPps && ppsBytes != null) {
                unit.write(START_CODE, 0, START_CODE.length);
                unit.write(ppsBytes, 0, ppsBytes.length);
            }
        }
        for (byte[] nal : nals) {
            unit.write(START_CODE, 0, START_CODE.length);
            unit.write(nal, 0, nal.length);
        }

        emittedAccessUnits++;
        if (containsIdr) keyFrameCount++;
        sink.accept(unit.toByteArray());
    }

}
