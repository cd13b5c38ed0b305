/*
 * Runs the secondary interpolator's firstPass into dst, then averages each result byte in place
 * with the source pixel at the same position. Rows are clamped to 0..srcHeight - 1 and columns to
 * 0..srcStride - 1.
 */
package unnamed;

final class DiagonalBlendWithPrefilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    DiagonalBlendWithPrefilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        int maxY = srcHeight - 1;
        int maxX = srcStride - 1;
        // firstPass must run first because the loop reads dst as one operand and then overwrites
        // it.
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            int srcPos = IntMath.clamp(row + y, 0, maxY) * srcStride;
            for (int col = 0; col < w; col++) {
                // Rounding average: 10 and 13 give (23 + 1) >> 1 = 12.
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + IntMath.clamp(x + col, 0, maxX)]) + 1) >> 1);
            }
        }
    }
}
