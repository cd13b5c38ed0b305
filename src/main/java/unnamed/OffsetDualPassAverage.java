/*
 * Averages firstPass at (x, y + 1), written into dst, with secondPass at (x, y), written into the
 * secondary interpolator's scratch with stride w. averageWith then merges scratch into dst using
 * dstOffset and dstStride.
 */
package unnamed;

final class OffsetDualPassAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    OffsetDualPassAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        // The one-row shift applies to this pass only, and the second pass uses the unshifted
        // position.
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y + 1, w, h);
        interp.secondPass(src, srcStride, srcHeight, interp.scratch, 0, w, x, y, w, h);
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
