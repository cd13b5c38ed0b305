/*
 * Copies the w-by-h block at (x, y) into dst, then averages each copied byte with the same src
 * byte it came from. Neither step clamps, so the block must lie inside src.
 */
package unnamed;

final class CopyAndAverage implements BlockInterpolator {
    private SubpelInterpolator primary;

    CopyAndAverage(SubpelInterpolator primary) {
        this.primary = primary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator.copyBlock(src, srcStride, dst, dstOffset, dstStride, x, y, w, h);
        // srcPos starts at y * srcStride + x with no clamping, so x + w must not pass srcStride
        // and row y + h - 1 must exist.
        for (int row = 0, srcPos = (y * srcStride) + x, dstPos = dstOffset; row < h; row++, dstPos += dstStride, srcPos += srcStride) {
            for (int col = 0; col < w; col++) {
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + col]) + 1) >> 1);
            }
        }
    }
}
