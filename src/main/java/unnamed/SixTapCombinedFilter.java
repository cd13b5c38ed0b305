/*
 * Combines a two-pass value and a single-pass value for each pixel. First, h + 7 rows starting two
 * rows above y are copied, with srcHeight passed, into the secondary interpolator's rowBuf. Next,
 * filterColumns writes filteredBuf at dst's offset and stride. Finally, the loop averages each
 * rescaled filteredBuf entry with the rescaled rowBuf entry for the block's own row.
 */
package unnamed;

final class SixTapCombinedFilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapCombinedFilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, srcHeight, interp.rowBuf, 0, w, x, y - 2, w, h + 7);
        SubpelInterpolator.filterColumns(interp.rowBuf, w, interp.filteredBuf, dstOffset, dstStride, w, h);
        // rowPos = 2w points at rowBuf row 2, which holds source row y because the copy began at y
        // - 2. It advances by w each iteration, so output row r reads source row y + r.
        int rowPos = w << 1;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += w) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                // Example: 100 gives (100 + 16) >> 5 = 3, and 4100 gives 128, which clamps to 127.
                int diag = (interp.rowBuf[rowPos + col] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
