/*
 * Keeps receive statistics for one incoming RTP stream: how many packets were expected and
 * received, a running interarrival jitter estimate in the style of RFC 3550, and an estimated MOS.
 * onRtpPacket is called with each packet's header fields and arrival time. When the stream id
 * changes, or when a large sequence jump is confirmed, the current window's counts are added into
 * receivedBase and expectedBase and a new window starts. For that reason every getter adds the
 * current window to those bases. All public methods lock the instance.
 */
package unnamed;

public final class RtpStatistics {
    private int dtmfPayloadType = 101;
    private long receivedBase;
    private long expectedBase;
    private boolean started;
    /**
     * Holds the streamId of the current window, not an RTP timestamp.
     */
    private long currentTimestamp;
    private int baseSequence;
    private int maxSequence;
    private long sequenceCycles;
    private long receivedInWindow;
    private boolean hasPreviousTransit;
    private double lastTransit;
    private double jitter;
    private int clockRate = 8000;
    private double maxJitter;
    /**
     * -1 means no restart candidate is waiting. Otherwise it holds the sequence number that would
     * confirm a large jump.
     */
    private int pendingSequence = -1;

    public final synchronized void setDtmfPayloadType(final int dtmfPayloadType) {
        this.dtmfPayloadType = dtmfPayloadType;
    }

    private long expectedCount() {
        if (this.started) {
            // Expected count is cycles + max - base + 1. For example, with base 100, one wrap and
            // max 4, the result is 65536 + 4 - 100 + 1 = 65441.
            return this.sequenceCycles + this.maxSequence - this.baseSequence + 1L;
        }
        return 0L;
    }

    public final synchronized void onRtpPacket(final int sequenceNumber, final long rtpTimestamp, final long streamId, final int payloadType, final long arrivalNanos) {
        final int sequence = sequenceNumber & 0xFFFF;
        // A new window starts on the first packet and whenever streamId changes. The previous
        // window's counts are kept by adding them to the bases first.
        if (!this.started || streamId != this.currentTimestamp) {
            if (this.started) {
                this.receivedBase += this.receivedInWindow;
                this.expectedBase += this.expectedCount();
            }
            this.started = true;
            this.currentTimestamp = streamId;
            this.baseSequence = sequence;
            this.maxSequence = sequence;
            this.sequenceCycles = 0L;
            this.receivedInWindow = 0L;
            this.hasPreviousTransit = false;
            this.jitter = 0.0;
            int clockRate = 0;
            // Sets the clock rate from the static RTP payload type. Dynamic types and all others
            // default to 8000 Hz.
            switch (payloadType) {
                case 6: {
                    clockRate = 16000;
                    break;
                }
                case 16: {
                    clockRate = 11025;
                    break;
                }
                case 10:
                case 11: {
                    clockRate = 44100;
                    break;
                }
                case 17: {
                    clockRate = 22050;
                    break;
                }
                case 14:
                case 25:
                case 26:
                case 28:
                case 31:
                case 32:
                case 33:
                case 34: {
                    clockRate = 90000;
                    break;
                }
                default: {
                    clockRate = 8000;
                    break;
                }
            }
            this.clockRate = clockRate;
        }
        // The difference is taken modulo 65536. For example, max 65534 and sequence 2 give delta
        // 4. That counts as an in-order step, and because 2 is less than 65534 one wrap is added
        // to the cycle count.
        final int delta = sequence - this.maxSequence & 0xFFFF;
        // A forward step of under 3000 moves max forward. Skipped numbers are not counted as
        // received, so they show up as lost through expectedCount.
        if (delta < 3000) {
            if (delta != 0 && sequence < this.maxSequence) {
                this.sequenceCycles += 65536L;
            }
            this.maxSequence = sequence;
            this.pendingSequence = -1;
            ++this.receivedInWindow;
        }
        else if (delta <= 65436) {
            // A large jump is only accepted as a restart once the next packet confirms it.
            if (sequence != this.pendingSequence) {
                // The first large jump is not counted at all. For example, with max 1000, packet
                // 40000 sets the pending value to 40001 and is ignored. If 40001 comes next, the
                // window restarts with base 40000, max 40001 and 2 received packets.
                this.pendingSequence = (sequence + 1 & 0xFFFF);
                return;
            }
            this.receivedBase += this.receivedInWindow;
            this.expectedBase += this.expectedCount();
            this.baseSequence = (sequence - 1 & 0xFFFF);
            this.maxSequence = sequence;
            this.sequenceCycles = 0L;
            this.receivedInWindow = 2L;
            this.pendingSequence = -1;
            this.hasPreviousTransit = false;
        }
        else {
            // Deltas above 65436 are packets up to 100 behind max. They count as received but do
            // not move max.
            ++this.receivedInWindow;
        }
        // Packets with the DTMF payload type still count toward loss, but they are left out of
        // jitter.
        if (payloadType == this.dtmfPayloadType) {
            return;
        }
        // Transit is measured in timestamp units: arrival seconds times the clock rate, minus the
        // timestamp read as an unsigned 32-bit value.
        final double transit = arrivalNanos / 1.0E9 * this.clockRate - (rtpTimestamp & 0xFFFFFFFFL);
        if (this.hasPreviousTransit) {
            final double abs = Math.abs(transit - this.lastTransit);
            // Jumps of five seconds' worth of ticks or more are ignored, which is 40000 at 8000
            // Hz. Otherwise the jitter estimate moves one sixteenth of the way toward the new
            // difference, and the peak is kept in ms.
            if (abs < this.clockRate * 5.0) {
                this.jitter += (abs - this.jitter) / 16.0;
                this.maxJitter = Math.max(this.maxJitter, this.jitter * 1000.0 / this.clockRate);
            }
        }
        this.lastTransit = transit;
        this.hasPreviousTransit = true;
    }

    public final synchronized long getPacketsReceived() {
        return this.receivedBase + this.receivedInWindow;
    }

    public final synchronized long getPacketsExpected() {
        return this.expectedBase + this.expectedCount();
    }

    public final synchronized long getPacketsLost() {
        return Math.max(0L, this.getPacketsExpected() - this.getPacketsReceived());
    }

    public final synchronized double getLossPercent() {
        final long packetsExpected;
        if ((packetsExpected = this.getPacketsExpected()) <= 0L) {
            return 0.0;
        }
        return 100.0 * this.getPacketsLost() / packetsExpected;
    }

    public final synchronized double getJitterMs() {
        if (this.started) {
            // Converts timestamp units to milliseconds. For example, 80 units at 8000 Hz is 10 ms.
            return this.jitter * 1000.0 / this.clockRate;
        }
        return 0.0;
    }

    public final synchronized double getMaxJitterMs() {
        return this.maxJitter;
    }

    // Estimates the MOS from loss and jitter with a simplified E-model R factor.
    public final synchronized double getMos() {
        if (this.getPacketsReceived() == 0L) {
            return 0.0;
        }
        final double lossPercent = this.getLossPercent();
        final double jitterMs = this.getJitterMs();
        // Delay is assumed to be 10 ms plus twice the jitter. For example, with no loss and 5 ms
        // of jitter, delay is 20, the penalty is 0.5 and R is 92.7. That gives 1 + 3.2445 +
        // 0.1549, a MOS of about 4.40.
        final double delay = jitterMs * 2.0 + 10.0;
        double result = 93.2;
        double delayPenalty;
        if (delay < 160.0) {
            delayPenalty = delay / 40.0;
        }
        else {
            delayPenalty = (delay - 120.0) / 10.0;
        }
        final double rating;
        if ((rating = result - delayPenalty - lossPercent * 2.5) <= 0.0) {
            // An R of zero or below goes straight to the minimum MOS of 1.0 and skips the cubic
            // formula.
            return 1.0;
        }
        double cappedRating;
        if ((cappedRating = rating) >= 100.0) {
            cappedRating = 100.0;
        }
        result = 1.0 + cappedRating * 0.035 + cappedRating * 7.0E-6 * (cappedRating - 60.0) * (100.0 - cappedRating);
        // The cubic result is clamped to the range 1.0 to 4.5.
        return Math.max(1.0, Math.min(4.5, result));
    }
}
