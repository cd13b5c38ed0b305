/*
 * Builds each output byte from the secondary interpolator's buffers. First, h + 7 rows starting
 * two rows above y are copied, with srcHeight passed, into rowBuf. Next, filterColumns writes
 * filteredBuf at dst's offset and stride. Finally, the loop averages each rescaled filteredBuf
 * entry with a rescaled rowBuf entry from one source row below the block row.
 */
package unnamed;

final class SixTapDiagonalFilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapDiagonalFilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, srcHeight, interp.rowBuf, 0, w, x, y - 2, w, h + 7);
        SubpelInterpolator.filterColumns(interp.rowBuf, w, interp.filteredBuf, dstOffset, dstStride, w, h);
        // rowPos starts at rowBuf row 2, which holds source row y. The + w in the read moves one
        // row further, so output row r uses source row y + r + 1.
        int rowPos = w << 1;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += w) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                // Example: 80 gives (80 + 16) >> 5 = 3, and -5000 gives -156, which clamps to
                // -128.
                int diag = (interp.rowBuf[rowPos + col + w] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
