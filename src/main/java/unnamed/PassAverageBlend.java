/*
 * Averages two versions of a w-by-h block. One is a straight copy of src from one row below y,
 * written into dst. The other is a filterRows result from one column right of x, written into the
 * secondary interpolator's scratch with stride w. averageWith then merges scratch into dst.
 */
package unnamed;

final class PassAverageBlend implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    PassAverageBlend(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, dst, dstOffset, dstStride, x, y + 1, w, h);
        SubpelInterpolator.filterRows(src, srcStride, interp.scratch, 0, w, x + 1, y, w, h);
        // scratch is packed with stride w at offset 0, so it must hold at least w * h bytes.
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
