/*
 * Interpolates 40 samples in place at a fractional delay, reading the buffer's own earlier content
 * through phases of CodecTables.interpolationFilter.
 */
package unnamed;

public final class FirFilterBank {

    // Writes 40 filtered samples at offset; the taps are read at a stride of 3,
    // starting from the phase given by frac.
    public static void applyFilter(float[] buffer, int offset, int hist, int frac) {
        int r = -frac;
        int centre = -hist;
        // bring the phase into [0, 3) by moving the centre one sample back
        if (r < 0) {
            r += 3;
            centre--;
        }
        int fl = r;
        int fr = 3 - r;
        for (int i = 0; i < 40; i++) {
            int pl = centre++;
            int pr = centre;
            float y = 0;
            // Ten taps run backward from pl at phase fl and ten forward from pr = pl + 1 at phase
            // 3 - fl; frac 1, hist 5 gives r 2, centre -6, fl 2, fr 1.
            for (int k = 0, t = 0; k < 10; k++, t += 3) {
                y += buffer[offset + pl - k] * CodecTables.interpolationFilter[fl + t]
                   + buffer[offset + pr + k] * CodecTables.interpolationFilter[fr + t];
            }
            buffer[offset + i] = y;
        }
    }
}
