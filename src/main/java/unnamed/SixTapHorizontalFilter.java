/*
 * Combines a two-pass value and a single-pass value for each pixel. First, h + 7 rows starting two
 * rows above y are copied into the secondary interpolator's rowBuf. Next, filterColumns writes
 * filteredBuf at dst's offset and stride. Finally, the loop averages each rescaled filteredBuf
 * entry with the rescaled rowBuf entry aligned to the block's own row.
 */
package unnamed;

final class SixTapHorizontalFilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapHorizontalFilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, interp.rowBuf, 0, w, x, y - 2, w, h + 7);
        SubpelInterpolator.filterColumns(interp.rowBuf, w, interp.filteredBuf, dstOffset, dstStride, w, h);
        // rowBuf row 2 holds source row y because the copy started at y - 2. Advancing rowPos by w
        // each row keeps output row r aligned with source row y + r.
        int rowPos = w << 1;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += w) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                // Example: 200 gives (200 + 16) >> 5 = 6, and -20 gives -4 >> 5 = -1.
                int diag = (interp.rowBuf[rowPos + col] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
