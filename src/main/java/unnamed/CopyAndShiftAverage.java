/*
 * Copies the block at (x, y) into dst, then averages each byte in place with the source pixel one
 * column to the right. This gives a rounded midpoint between horizontal neighbours.
 */
package unnamed;

final class CopyAndShiftAverage implements BlockInterpolator {
    private SubpelInterpolator primary;

    CopyAndShiftAverage(SubpelInterpolator primary) {
        this.primary = primary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator.copyBlock(src, srcStride, dst, dstOffset, dstStride, x, y, w, h);
        for (int row = 0, srcPos = (y * srcStride) + x, dstPos = dstOffset; row < h; row++, dstPos += dstStride, srcPos += srcStride) {
            for (int col = 0; col < w; col++) {
                // There is no clamping, so the last column reads source column x + w, which must
                // still lie in the row. Example: 20 and 25 give 23.
                dst[dstPos + col] = (byte) (((src[srcPos + col + 1] + dst[dstPos + col]) + 1) >> 1);
            }
        }
    }
}
