/*
 * Copies the w-by-h block at (x, y) from src straight into dst through copyBlock, with no
 * filtering, averaging or clamping of its own.
 */
package unnamed;

final class FullPelCopy implements BlockInterpolator {
    private SubpelInterpolator primary;

    FullPelCopy(SubpelInterpolator primary) {
        this.primary = primary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator.copyBlock(src, srcStride, dst, dstOffset, dstStride, x, y, w, h);
    }
}
