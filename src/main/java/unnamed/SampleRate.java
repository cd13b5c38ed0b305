/*
 * Fixed table of sample rates, each with a position number and two two-element integer tables,
 * plus an unknown entry returned whenever a lookup finds nothing.
 */
package unnamed;

public final class SampleRate {
    private static SampleRate e96000 = new SampleRate(0, 96000, new int[]{33, 512}, new int[]{31, 9});
    private static SampleRate e88200 = new SampleRate(1, 88200, new int[]{33, 512}, new int[]{31, 9});
    private static SampleRate e64000 = new SampleRate(2, 64000, new int[]{38, 664}, new int[]{34, 10});
    private static SampleRate e48000 = new SampleRate(3, 48000, new int[]{40, 672}, new int[]{40, 14});
    private static SampleRate e44100 = new SampleRate(4, 44100, new int[]{40, 672}, new int[]{42, 14});
    private static SampleRate e32000 = new SampleRate(5, 32000, new int[]{40, 672}, new int[]{51, 14});
    private static SampleRate e24000 = new SampleRate(6, 24000, new int[]{41, 652}, new int[]{46, 14});
    private static SampleRate e22050 = new SampleRate(7, 22050, new int[]{41, 652}, new int[]{46, 14});
    private static SampleRate e16000 = new SampleRate(8, 16000, new int[]{37, 664}, new int[]{42, 14});
    private static SampleRate e12000 = new SampleRate(9, 12000, new int[]{37, 664}, new int[]{42, 14});
    private static SampleRate e11025 = new SampleRate(10, 11025, new int[]{37, 664}, new int[]{42, 14});
    private static SampleRate e8000 = new SampleRate(11, 8000, new int[]{34, 664}, new int[]{39, 14});
    /**
     * The unknown entry has index -1 and rate 0, yet it sits last in all, at position 12.
     */
    public static final SampleRate unknown = new SampleRate(-1, 0, new int[]{0, 0}, new int[]{0, 0});
    /**
     * For the twelve real rates the position in this array equals the index field, and byIndex
     * relies on that.
     */
    private static final SampleRate[] all = new SampleRate[]{e96000, e88200, e64000, e48000, e44100, e32000, e24000, e22050, e16000, e12000, e11025, e8000, unknown};
    public final int index;
    public final int sampleRate;
    public final int[] offsetTable;
    private final int[] widthTable;

    /**
     * Returns the entry at that array position, or unknown when out of range; byIndex(3) gives
     * 48000, and both byIndex(12) and byIndex(-1) give unknown.
     */
    public static SampleRate byIndex(int index) {
        SampleRate result;

        if (index >= 0 && index < all.length) {
            result = all[index];
        } else {
            result = unknown;
        }

        return result;
    }

    public static SampleRate bySampleRate(int sampleRate) {
        SampleRate result = null;

        // Linear scan that stops at the first match; a rate of 0 matches the unknown entry itself,
        // and 44000 matches nothing and also ends as unknown.
        for (int i = 0; result == null && i < all.length; i++) {
            if (sampleRate == all[i].sampleRate) {
                result = all[i];
            }
        }
        if (result == null) {
            result = unknown;
        }

        return result;
    }

    private SampleRate(int index, int sampleRate, int[] offsetTable, int[] widthTable) {
        this.index = index;
        this.sampleRate = sampleRate;
        this.offsetTable = offsetTable;
        this.widthTable = widthTable;
    }

    /**
     * Prints only the rate, so unknown shows as 0.
     */
    @Override
    public final String toString() {
        return Integer.toString(this.sampleRate);
    }
}
