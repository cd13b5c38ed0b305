/*
 * Averages firstPass at (x, y + 1), written into dst, with secondPass at (x + 1, y), written into
 * the secondary interpolator's scratch. averageWith then merges the two, so the passes are shifted
 * along opposite axes.
 */
package unnamed;

final class ShiftedBothPassAverage implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    ShiftedBothPassAverage(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        SubpelInterpolator interp = secondary;
        interp.firstPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y + 1, w, h);
        // Every call overwrites scratch here, so it must not hold anything a caller still needs.
        interp.secondPass(src, srcStride, srcHeight, interp.scratch, 0, w, x + 1, y, w, h);
        SubpelInterpolator.averageWith(dst, interp.scratch, dstOffset, dstStride, w, h);
    }
}
