/*
 * Averages a plain copy of the block at (x, y), written into dst, with a filterRows result at the
 * same position, written into the secondary interpolator's scratch with stride w. averageWith then
 * merges scratch into dst.
 */
package unnamed;

final class PassCombineBlend implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    PassCombineBlend(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        SubpelInterpolator.copyBlock(src, srcStride, dst, dstOffset, dstStride, x, y, w, h);
        SubpelInterpolator.filterRows(src, srcStride, interp.scratch, 0, w, x, y, w, h);
        // averageWith reads scratch with stride w and dst with dstStride, so it depends on the
        // layouts set by both calls above.
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
