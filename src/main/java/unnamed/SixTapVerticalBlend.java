/*
 * Builds each output byte from two rescaled values taken from the secondary interpolator's
 * buffers. First, h + 7 rows starting two rows above y are copied into its rowBuf. Next,
 * filterColumns writes filteredBuf at dst's offset and stride. Finally, the loop averages each
 * filteredBuf entry with a rowBuf entry taken one row below the block row.
 */
package unnamed;

final class SixTapVerticalBlend implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapVerticalBlend(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        // Copies h + 7 rows of width w, starting at y - 2, into rowBuf with stride w, so rows
        // above and below the block are available to the filter.
        SubpelInterpolator.copyBlock(src, srcStride, interp.rowBuf, 0, w, x, y - 2, w, h + 7);
        SubpelInterpolator.filterColumns(interp.rowBuf, w, interp.filteredBuf, dstOffset, dstStride, w, h);
        // rowPos starts at rowBuf row 2, which holds source row y. The read below adds another w,
        // so output row r reads rowBuf row r + 3, which is source row y + r + 1.
        int rowPos = w << 1;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += w) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                // Example: 48 gives (48 + 16) >> 5 = 2, while 47 gives 1.
                int diag = (interp.rowBuf[rowPos + col + w] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                // Signed rounding average: 3 and 4 give 4, and -3 and -4 give -3. Both operands
                // are in -128..127, so the cast to byte is exact.
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
