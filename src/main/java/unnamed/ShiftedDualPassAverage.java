/*
 * Averages two secondary-interpolator passes whose positions differ by one column. firstPass at
 * (x, y) fills dst, and secondPass at (x + 1, y) fills scratch with stride w. averageWith then
 * merges scratch into dst.
 */
package unnamed;

final class ShiftedDualPassAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    ShiftedDualPassAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        // scratch is packed at offset 0 with stride w, independent of dstOffset and dstStride.
        // averageWith receives dst's layout separately so the two line up.
        interp.secondPass(src, srcStride, srcHeight, interp.scratch, 0, w, x + 1, y, w, h);
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
