/*
 * Filters h rows of width w + 7, starting two columns left of x, into the secondary interpolator's
 * rowBuf. copyRows then writes from rowBuf into filteredBuf at dst's offset and stride. Each
 * output byte is the rounded average of the rescaled filteredBuf value and the rescaled rowBuf
 * value for the same column. filteredBuf is indexed like dst, so it must cover the region of dst
 * being written.
 */
package unnamed;

final class SixTapVerticalFilter implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    SixTapVerticalFilter(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        // The widened rows give the filter margin around the block. With w = 8, each row is 15
        // wide and starts at source column x - 2.
        int tapWidth = w + 7;
        SubpelInterpolator.filterRows(src, srcStride, srcHeight, interp.rowBuf, 0, tapWidth, x - 2, y, tapWidth, h);
        SubpelInterpolator.copyRows(interp.rowBuf, tapWidth, interp.filteredBuf, dstOffset, dstStride, w, h);
        // rowPos = 2 skips the two extra left columns, so column col of row r reads rowBuf at r *
        // tapWidth + 2 + col, which is source column x + col.
        int rowPos = 2;
        for (int row = 0, dstPos = dstOffset; row < h; row++, dstPos += dstStride, rowPos += tapWidth) {
            for (int col = 0; col < w; col++) {
                // Undo the filter scaling (1024 after both passes, 32 after one), clamp and average
                int horizontal = (interp.filteredBuf[dstPos + col] + 512) >> 10;
                horizontal = IntMath.clamp(horizontal, -128, 127);
                int diag = (interp.rowBuf[rowPos + col] + 16) >> 5;
                diag = IntMath.clamp(diag, -128, 127);
                dst[dstPos + col] = (byte) (((diag + horizontal) + 1) >> 1);
            }
        }
    }
}
