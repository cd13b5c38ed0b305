/*
 * Copies a w-by-h block from src into dst with every row clamped to 0..srcHeight - 1 and every
 * column to 0..srcStride - 1. Positions outside the picture therefore repeat the nearest edge
 * pixel.
 */
package unnamed;

final class ClampedFullPelCopy implements BlockInterpolator {
    private SubpelInterpolator primary;

    ClampedFullPelCopy(SubpelInterpolator primary) {
        this.primary = primary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        int maxY = srcHeight - 1;
        int maxX = srcStride - 1;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            // Example: with y = -3, the first three output rows all read source row 0.
            int srcPos = IntMath.clamp(y + row, 0, maxY) * srcStride;
            for (int col = 0; col < w; col++) {
                dst[dstPos + col] = src[srcPos + IntMath.clamp(x + col, 0, maxX)];
            }
        }
    }
}
