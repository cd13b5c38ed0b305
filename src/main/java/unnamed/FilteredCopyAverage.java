/*
 * Writes a filterRows result for the block at (x, y) into dst, then averages each filtered byte in
 * place with the source pixel at the same position, with no edge clamping.
 */
package unnamed;

final class FilteredCopyAverage implements BlockInterpolator {
    private SubpelInterpolator primary;

    FilteredCopyAverage(SubpelInterpolator primary) {
        this.primary = primary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator.filterRows(src, srcStride, dst, dstOffset, dstStride, x, y, w, h);
        // srcPos starts at y * srcStride + x unclamped, so the block must lie fully inside src.
        // Example: -7 and 2 give (-5 + 1) >> 1 = -2.
        for (int row = 0, srcPos = (y * srcStride) + x, dstPos = dstOffset; row < h; row++, dstPos += dstStride, srcPos += srcStride) {
            for (int col = 0; col < w; col++) {
                dst[dstPos + col] = (byte) (((dst[dstPos + col] + src[srcPos + col]) + 1) >> 1);
            }
        }
    }
}
