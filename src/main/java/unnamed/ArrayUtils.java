/*
 * Small loops that clear and copy float arrays, plus a 16-bit clock value and conversion of byte
 * pairs into shorts.
 */
package unnamed;

public final class ArrayUtils {

    public static void clearFloats(float q[], int count) {
        for( int i = 0; i < count; i++) {
            q[i] = (float)0.0f;
        }
    }

    /**
     * Always copies exactly ten values.
     */
    public static void copyVector(float q[], float r[]) {
        for( int i = 0; i < 10; i++ ) {
            r[i] = q[i];
        }
    }

    public static void copyRange(float q[], int qoff, float r[], int roff, int count) {
        for( int i = 0; i < count; i++ ) {
            r[roff + i] = q[qoff + i];
        }
    }

    /**
     * Low 16 bits of the millisecond clock; values at or above 0x8000 come out negative.
     */
    public static short timeLow16() {
        return (short) (System.currentTimeMillis() & 0xFFFF);
    }

    private static short bytesToShort(byte b0, byte b1) {
        int i0 = b0 & 0xFF;
        int i1 = b1 & 0xFF;
        int res = i0 | (i1 << 8);
        return (short) (res & 0xFFFF);
    }

    /**
     * Pairs are little-endian, so bytes 0x34, 0x12 give 0x1234; an odd trailing byte is dropped.
     */
    public static short[] bytesToShorts(byte[] in) {
        short[] out = new short[ in.length / 2 ];
        for( int i = 0; i < out.length; i++ ) {
            out[i] = bytesToShort(in[2*i], in[2*i + 1]);
        }
        return out;
    }
}
