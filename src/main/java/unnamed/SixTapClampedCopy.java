/*
 * Takes each output byte from the two-pass result alone, with no averaging. First, h + 7 rows of
 * width w starting two rows above y are copied, with srcHeight passed, into the secondary
 * interpolator's rowBuf. Next, filterColumns writes filteredBuf at dst's offset and stride.
 * Finally, the loop rescales and clamps each entry into dst.
 */
package unnamed;

final class SixTapClampedCopy implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapClampedCopy(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, srcHeight, interp.rowBuf, 0, w, x, y - 2, w, h + 7);
        SubpelInterpolator.filterColumns(interp.rowBuf, w, interp.filteredBuf, dstOffset, dstStride, w, h);
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride) {
            for (int col = 0; col < w; col++) {
                // Undo the two-pass filter scaling and clamp to a signed byte
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                dst[dstPos + col] = (byte) IntMath.clamp(horizontal, -128, 127);
            }
        }
    }
}
