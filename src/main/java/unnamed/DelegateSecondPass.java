/*
 * Forwards the request with every argument unchanged to the secondary interpolator's secondPass,
 * which writes the block directly into dst. Nothing is done before or after the call.
 */
package unnamed;

final class DelegateSecondPass implements BlockInterpolator {
    private SubpelInterpolator primary;
    private SubpelInterpolator secondary;

    DelegateSecondPass(SubpelInterpolator primary, SubpelInterpolator secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void interpolate(byte[] src, int srcStride, int srcHeight, byte[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        secondary.secondPass(src, srcStride, srcHeight, dst, dstOffset, dstStride, x, y, w, h);
    }
}
