/*
 * Filters h rows of width w + 7, starting two columns left of x, into the secondary interpolator's
 * rowBuf, and copyRows writes from it into filteredBuf at dst's offset and stride. Each output
 * byte averages the rescaled filteredBuf value with the rescaled rowBuf value one column to the
 * right. filteredBuf is indexed like dst, so it must cover the region of dst being written.
 */
package unnamed;

final class SixTapOffsetFilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapOffsetFilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        // Example: with w = 4, each filtered row is 11 wide and covers source columns x - 2
        // through x + 8.
        int tapWidth = w + 7;
        SubpelInterpolator.filterRows(src, srcStride, srcHeight, interp.rowBuf, 0, tapWidth, x - 2, y, tapWidth, h);
        SubpelInterpolator.copyRows(interp.rowBuf, tapWidth, interp.filteredBuf, dstOffset, dstStride, w, h);
        int rowPos = 2;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += tapWidth) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                // The extra +1 on top of the starting rowPos of 2 reads rowBuf column col + 3 of
                // row r, which is the value for source column x + col + 1.
                int diag = (interp.rowBuf[rowPos + col + 1] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
