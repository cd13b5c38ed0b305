/*
 * Builds the block with the secondary interpolator's secondPass in dst, then averages each byte in
 * place with the co-located source pixel. Rows are clamped to 0..srcHeight - 1 and columns to
 * 0..srcStride - 1.
 */
package unnamed;

final class VerticalPassAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    VerticalPassAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        int maxY = srcHeight - 1;
        int maxX = srcStride - 1;
        // The pass must fill dst before the loop, which reads dst as one operand of the average.
        interp.secondPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            // Example: with y = 8 and srcHeight 10, row 3 gives 11 and clamps to row 9.
            int srcPos = IntMath.clamp(y + row, 0, maxY) * srcStride;
            for (int col = 0; col < w; col++) {
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + IntMath.clamp(x + col, 0, maxX)]) + 1) >> 1);
            }
        }
    }
}
