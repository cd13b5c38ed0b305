/*
 * Builds the block with the secondary interpolator's secondPass in dst, then averages each byte in
 * place with the source pixel one row below. Rows are clamped to 0..srcHeight - 1 and columns to
 * 0..srcStride - 1.
 */
package unnamed;

final class VerticalShiftAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    VerticalShiftAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        int maxY = srcHeight - 1;
        int maxX = srcStride - 1;
        interp.secondPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            // The +1 is added before clamping, so on the picture's last row the pixel is averaged
            // with that same row. With srcHeight 10, y + row = 9 reads row 9.
            int srcPos = IntMath.clamp(y + row + 1, 0, maxY) * srcStride;
            for (int col = 0; col < w; col++) {
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + IntMath.clamp(x + col, 0, maxX)]) + 1) >> 1);
            }
        }
    }
}
