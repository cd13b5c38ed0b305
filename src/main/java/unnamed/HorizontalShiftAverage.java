/*
 * Builds the block with the secondary interpolator's firstPass in dst, then averages each byte in
 * place with the source pixel one column to the right. Rows are clamped to 0..srcHeight - 1 and
 * columns to 0..srcStride - 1.
 */
package unnamed;

final class HorizontalShiftAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    HorizontalShiftAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        int maxY = srcHeight - 1;
        int maxX = srcStride - 1;
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            int srcPos = IntMath.clamp(y + row, 0, maxY) * srcStride;
            for (int col = 0; col < w; col++) {
                // The +1 is applied before clamping, so at the picture's last column the neighbour
                // is the edge pixel itself. With srcStride 16, x + col = 15 reads column 15 again.
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + IntMath.clamp(x + col + 1, 0, maxX)]) + 1) >> 1);
            }
        }
    }
}
