/*
 * Averages two passes of the secondary interpolator over the same block. firstPass writes into
 * dst, and secondPass writes into that interpolator's scratch at offset 0 with stride w.
 * averageWith then folds scratch into dst.
 */
package unnamed;

final class DualPassAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    DualPassAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
        // scratch belongs to the shared secondary interpolator, so every call overwrites it.
        interp.secondPass(src, srcStride, srcHeight, interp.scratch, 0, w, x, y, w, h);
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
