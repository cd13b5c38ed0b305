/*
 * Converts between MDCT coefficients and audio for a filterbank whose frames overlap by half,
 * using either one long transform or eight short ones per frame. overlapAdd inverse-transforms a
 * frame into the shared workBuffer and windows it according to the sequence kind and the two
 * window sides. It then adds the channel's overlapBuffer to produce frameLength output samples,
 * and stores the windowed second half as the next overlap. forwardWindow applies the same window
 * shapes to 2*frameLength input samples and runs the long forward transform inline. Both methods
 * reuse one workBuffer, so calls on one instance must not run at the same time.
 */
package unnamed;

/**
 * Windowing and overlap-add for a block-switched filterbank with 50% overlap. The following four sequence types
 * are handled: <ul>
 * <li>{@link SequenceKind#ONLY_LONG_SEQUENCE}</li>
 * <li>{@link SequenceKind#LONG_START_SEQUENCE}</li>
 * <li>{@link SequenceKind#EIGHT_SHORT_SEQUENCE}</li>
 * <li>{@link SequenceKind#LONG_STOP_SEQUENCE}</li>
 * </ul>
 */
public final class LongShortOverlap implements CumulativeTables, Synthesizer {
    /**
     * Window tables indexed by window side, which must be 0 or 1: index 0 holds the longLeft or
     * longRight table, index 1 a cumulative table. Rows are read forwards for rising edges and
     * backwards for falling ones; leftWindows rows span frameLength samples and rightWindows rows
     * span shortLength samples.
     */
    private final float[][] leftWindows, rightWindows;
    /**
     * shortOffset is where the short-window region starts inside a long frame: (1024-128)/2 = 448,
     * or (960-120)/2 = 420; halfShortLength is 64 or 60.
     */
    private final int frameLength, shortLength, shortOffset, halfShortLength;
    /**
     * Each Mdct is built with twice its block size (256 and 2048, or 240 and 1920), matching the
     * two halves a block spans.
     */
    private final Mdct shortTransform, longTransform;
    /**
     * Scratch of 2*frameLength samples shared by both directions and all channels; its contents
     * only matter within a single call.
     */
    private final float[] workBuffer;
    /**
     * One saved tail of frameLength samples per channel, zero at start, added into the next
     * frame's output.
     */
    private float[][] overlapBuffers;

    /**
     * Constructs an overlapper for specific frame types.
     * @param smallFrame <code>true</code> for frames of 960 samples (short blocks of 120), <code>false</code> for frames of 1024 samples (short blocks of 128)
     * @param channelCount the number of channels of the stream to process
     */
    public LongShortOverlap(boolean smallFrame, int channelCount) throws StreamException {
        if(smallFrame) {
            frameLength = 960;
            shortLength = 120;
            leftWindows = new float[][] { lowDelayLongLeft, cumulativeTableMedium };
            rightWindows = new float[][] { lowDelayLongRight, cumulativeTableCompact };
        } else {
            frameLength = 1024;
            shortLength = 128;
            leftWindows = new float[][] { longLeft, cumulativeTableLarge };
            rightWindows = new float[][] { longRight, cumulativeTableSmall };
        }
        shortOffset = (frameLength - shortLength) / 2;
        halfShortLength = shortLength / 2;
        shortTransform = new Mdct(shortLength << 1);
        longTransform = new Mdct(frameLength << 1);
        // channelCount fixes the valid channel indices for overlapAdd and getOverlapBuffer.
        overlapBuffers = new float[channelCount][frameLength];
        workBuffer = new float[2 * frameLength];
    }

    /**
     * Inverse-transforms one frame, windows it, adds the saved overlap of the channel into <code>buffer</code>
     * and keeps the second half as the new overlap.
     */
    public final void overlapAdd(SequenceKind sequenceKind, int currentWindowSide, int previousWindowSide, float[] data, float[] buffer, int channel) {
        // Every case writes frameLength samples to buffer and rewrites the whole overlapBuffer, so
        // buffer needs at least frameLength entries.
        float[] overlapBuffer = overlapBuffers[channel];
        switch(sequenceKind) {
            case ONLY_LONG_SEQUENCE:
                // The first half rises with the previous frame's window side and the second half
                // falls with the current side, reading the same left table backwards.
                longTransform.inverse(data, 0, workBuffer, 0);
                for(int i = 0 ; i < frameLength ; i++) buffer[i] = overlapBuffer[i] + workBuffer[i] * leftWindows[previousWindowSide][i];
                for(int i = 0 ; i < frameLength ; i++) overlapBuffer[i] = workBuffer[frameLength + i] * leftWindows[currentWindowSide][frameLength - 1 - i];
                break;
            case LONG_START_SEQUENCE:
                longTransform.inverse(data, 0, workBuffer, 0);
                for(int i = 0 ; i < frameLength ; i++) buffer[i] = overlapBuffer[i] + workBuffer[i] * leftWindows[previousWindowSide][i];
                // The saved tail is flat for shortOffset samples, falls over one short window,
                // then is zero, so a following short sequence only overlaps that short edge; for
                // 1024 that is 0..447 flat, 448..575 falling, 576..1023 zero.
                for(int i = 0 ; i < shortOffset ; i++) overlapBuffer[i] = workBuffer[frameLength + i];
                for(int i = 0 ; i < shortLength ; i++) overlapBuffer[shortOffset + i] = workBuffer[frameLength + shortOffset + i] * rightWindows[currentWindowSide][shortLength - i - 1];
                for(int i = 0 ; i < shortOffset ; i++) overlapBuffer[shortOffset + shortLength + i] = 0;
                break;
            case EIGHT_SHORT_SEQUENCE:
                // Each short inverse transform takes shortLength coefficients and writes
                // 2*shortLength samples back to back, so with S = shortLength the blocks sit at 0,
                // 2S, ..., 14S and fill all 16S = 2*frameLength entries.
                for(int i = 0 ; i < 8 ; i++) shortTransform.inverse(data, i * shortLength, workBuffer, 2 * i * shortLength);
                // The short windows begin at shortOffset, so the first shortOffset output samples
                // come from the overlap alone.
                for(int i = 0 ; i < shortOffset ; i++) buffer[i] = overlapBuffer[i];
                // Each S-sample region after the first sums block j's falling half and block j+1's
                // rising half; the first region is block 0's rising half alone, shaped by the
                // previous frame's window side.
                for(int i = 0 ; i < shortLength ; i++) {
                    buffer[shortOffset + i] = overlapBuffer[shortOffset + i] + workBuffer[i] * rightWindows[previousWindowSide][i];
                    buffer[shortOffset + (shortLength << 0x00) + i] = overlapBuffer[shortOffset + shortLength + i] + workBuffer[(shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x01) + i] * rightWindows[currentWindowSide][i];
                    buffer[shortOffset + (shortLength << 0x01) + i] = overlapBuffer[shortOffset + (shortLength << 0x01) + i] + workBuffer[(shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x02) + i] * rightWindows[currentWindowSide][i];
                    buffer[shortOffset + (shortLength << 0x01) + (shortLength << 0x00) + i] = overlapBuffer[shortOffset + (shortLength << 0x01) + (shortLength << 0x00) + i] + workBuffer[(shortLength << 0x02) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x02) + (shortLength << 0x00) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][i];
                    // The region for blocks 3 and 4 starts at shortOffset+4S and reaches
                    // frameLength after half a short block (448+512+64 = 1024), so only i below
                    // halfShortLength falls in this frame.
                    if(i < halfShortLength) buffer[shortOffset + (shortLength << 0x02) + i] = overlapBuffer[shortOffset + (shortLength << 0x02) + i] + workBuffer[(shortLength << 0x02) + (shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x02) + (shortLength << 0x02) + i] * rightWindows[currentWindowSide][i];
                }
                // The remaining regions go to the next frame's overlap, shifted down by
                // frameLength: the rest of blocks 3/4 land at 0..S/2-1, then blocks 4/5, 5/6 and
                // 6/7 follow, and block 7's falling half alone ends just before shortOffset+S (576
                // for 1024).
                for(int i = 0 ; i < shortLength ; i++) {
                    if(i >= halfShortLength) overlapBuffer[shortOffset + (shortLength << 0x02) + i - frameLength] = workBuffer[(shortLength << 0x02) + (shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x03) + i] * rightWindows[currentWindowSide][i];
                    overlapBuffer[shortOffset + (shortLength << 0x02) + (shortLength << 0x00) + i - frameLength] = workBuffer[(shortLength << 0x03) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x03) + (shortLength << 0x01) + i] * rightWindows[currentWindowSide][i];
                    overlapBuffer[shortOffset + (shortLength << 0x02) + (shortLength << 0x01) + i - frameLength] = workBuffer[(shortLength << 0x03) + (shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x03) + (shortLength << 0x01) + (shortLength << 0x01) + i] * rightWindows[currentWindowSide][i];
                    overlapBuffer[shortOffset + (shortLength << 0x02) + (shortLength << 0x01) + (shortLength << 0x00) + i - frameLength] = workBuffer[(shortLength << 0x03) + (shortLength << 0x01) + (shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i] + workBuffer[(shortLength << 0x03) + (shortLength << 0x01) + (shortLength << 0x01) + (shortLength << 0x01) + i] * rightWindows[currentWindowSide][i];
                    overlapBuffer[shortOffset + (shortLength << 0x02) + (shortLength << 0x01) + (shortLength << 0x01) + i - frameLength] = workBuffer[(shortLength << 0x03) + (shortLength << 0x02) + (shortLength << 0x01) + (shortLength << 0x00) + i] * rightWindows[currentWindowSide][shortLength - 1 - i];
                }
                // Zeroes the overlap after the last short window so the next frame adds nothing
                // there.
                for(int i = 0 ; i < shortOffset ; i++) overlapBuffer[shortOffset + shortLength + i] = 0;
                break;
            case LONG_STOP_SEQUENCE:
                // The first shortOffset transform samples are discarded, the next S rise with the
                // previous short window side, and the rest pass unwindowed; the second half is
                // stored with the falling long window, as in ONLY_LONG_SEQUENCE.
                longTransform.inverse(data, 0, workBuffer, 0);
                for(int i = 0 ; i < shortOffset ; i++) buffer[i] = overlapBuffer[i];
                for(int i = 0 ; i < shortLength ; i++) buffer[shortOffset + i] = overlapBuffer[shortOffset + i] + workBuffer[shortOffset + i] * rightWindows[previousWindowSide][i];
                for(int i = 0 ; i < shortOffset ; i++) buffer[shortOffset + shortLength + i] = overlapBuffer[shortOffset + shortLength + i] + workBuffer[shortOffset + shortLength + i];
                for(int i = 0 ; i < frameLength ; i++) overlapBuffer[i] = workBuffer[frameLength + i] * leftWindows[currentWindowSide][frameLength - 1 - i];
                break;
        }
    }

    /**
     * Windows <code>buffer</code> and writes its forward transform into <code>data</code>.
     */
    public final void forwardWindow(SequenceKind sequenceKind, int currentWindowSide, int previousWindowSide, float[] buffer, float[] data) {
        // Reads 2*frameLength samples from buffer. Only the three long kinds have a case, and the
        // transform below always uses longTransform.
        switch(sequenceKind) {
            case ONLY_LONG_SEQUENCE:
                for(int i = frameLength - 1 ; i >= 0 ; i--) {
                    workBuffer[i] = buffer[i] * leftWindows[previousWindowSide][i];
                    workBuffer[i + frameLength] = buffer[i + frameLength] * leftWindows[currentWindowSide][frameLength - 1 - i];
                }
                break;
            case LONG_START_SEQUENCE:
                for(int i = 0 ; i < frameLength ; i++) workBuffer[i] = buffer[i] * leftWindows[previousWindowSide][i];
                //Short window calculations
                for(int i = 0 ; i < shortOffset ; i++) workBuffer[i + frameLength] = buffer[i + frameLength];
                for(int i = 0 ; i < shortLength ; i++) workBuffer[i + frameLength + shortOffset] = buffer[i + frameLength + shortOffset] * rightWindows[currentWindowSide][shortLength - 1 - i];
                for(int i = 0 ; i < shortOffset ; i++) workBuffer[i + frameLength + shortOffset + shortLength] = 0;
                break;
            case LONG_STOP_SEQUENCE:
                // Mirror of LONG_START_SEQUENCE: zeros, a rising short edge at shortOffset, flat
                // up to frameLength, then the falling long edge.
                for(int i = 0 ; i < shortOffset ; i++) workBuffer[i] = 0;
                for(int i = 0 ; i < shortLength ; i++) workBuffer[i + shortOffset] = buffer[i + shortOffset] * rightWindows[previousWindowSide][i];
                for(int i = 0 ; i < shortOffset ; i++) workBuffer[i + shortOffset + shortLength] = buffer[i + shortOffset + shortLength];
                for(int i = 0 ; i < frameLength ; i++) workBuffer[i + frameLength] = buffer[i + frameLength] * leftWindows[currentWindowSide][frameLength - 1 - i];
                break;
        }
        //Forward transform: pre-twiddle, FFT, post-twiddle
        Mdct transform = longTransform;
        // Each pass folds four samples taken around the quarter points into one complex value,
        // once for entry i and once for i+eighthLength. It rotates that value by the entry's
        // twiddle pair and scales it by transform.length.
        for(int i = 0 ; i < transform.eighthLength ; i++) {
            int n = i << 1;
            transform.temp[0] = workBuffer[transform.length - transform.quarterLength - 1 - n] + workBuffer[transform.length - transform.quarterLength + n];
            transform.temp[1] = workBuffer[transform.quarterLength + n] - workBuffer[transform.quarterLength - 1 - n];
            transform.buffer[i][0] = transform.temp[0] * transform.twiddles[i][0] + transform.temp[1] * transform.twiddles[i][1];
            transform.buffer[i][1] = transform.temp[1] * transform.twiddles[i][0] - transform.temp[0] * transform.twiddles[i][1];
            transform.buffer[i][0] *= transform.length;
            transform.buffer[i][1] *= transform.length;
            transform.temp[0] = workBuffer[transform.halfLength - 1 - n] - workBuffer[n];
            transform.temp[1] = workBuffer[transform.halfLength + n] + workBuffer[transform.length - 1 - n];
            int k = i + transform.eighthLength;
            transform.buffer[k][0] = transform.temp[0] * transform.twiddles[k][0] + transform.temp[1] * transform.twiddles[k][1];
            transform.buffer[k][1] = transform.temp[1] * transform.twiddles[k][0] - transform.temp[0] * transform.twiddles[k][1];
            transform.buffer[k][0] *= transform.length;
            transform.buffer[k][1] *= transform.length;
        }
        // The loop below reads the FFT result back from transform.buffer.
        transform.fft.transform(transform.buffer, true);
        // Rotates each FFT output by the same twiddles, then spreads it into four coefficients
        // mirrored around the start, middle and end of data. The last write lands at index
        // transform.length-1, so data needs at least that many entries.
        for(int i = 0 ; i < transform.quarterLength ; i++) {
            int n = i << 1;
            transform.temp[0] = transform.buffer[i][0] * transform.twiddles[i][0] + transform.buffer[i][1] * transform.twiddles[i][1];
            transform.temp[1] = transform.buffer[i][1] * transform.twiddles[i][0] - transform.buffer[i][0] * transform.twiddles[i][1];
            data[n] = -transform.temp[0];
            data[transform.halfLength - 1 - n] = transform.temp[1];
            data[transform.halfLength + n] = -transform.temp[1];
            data[transform.length - 1 - n] = transform.temp[0];
        }
    }

    /**
     * Returns the channel's live overlap array itself, so writes to it change what the next
     * overlapAdd adds.
     */
    public final float[] getOverlapBuffer(int channel) {
        return overlapBuffers[channel];
    }
}
