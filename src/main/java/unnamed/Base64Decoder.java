/*
 * Decodes standard Base64 text, using the alphabet A–Z, a–z, 0–9, '+' and '/', into bytes through
 * a lookup table built once in the static initializer. The input length must be a multiple of
 * four. Trailing '=' padding is stripped, and the output length is derived from the characters
 * that remain. Any character outside the alphabet raises IllegalArgumentException.
 */
package unnamed;

public final class Base64Decoder {

    private static char[] alphabet = new char[64];
    private static byte[] decodeTable;

    static {
        int i = 0;
        for (char ch = 'A'; ch <= 'Z'; ++ch) alphabet[i++] = ch;
        for (char ch = 'a'; ch <= 'z'; ++ch) alphabet[i++] = ch;
        for (char ch = '0'; ch <= '9'; ++ch) alphabet[i++] = ch;
        alphabet[i++] = '+';
        alphabet[i] = '/';

        // Covers ASCII only; every entry that is not in the alphabet stays -1, which decode
        // rejects, so an '=' in mid-string is illegal.
        decodeTable = new byte[128];
        for (int j = 0; j < decodeTable.length; ++j) decodeTable[j] = -1;
        for (int j = 0; j < 64; ++j) decodeTable[alphabet[j]] = (byte) j;
    }

    public static byte[] decode(String s) {
        char[] input = s.toCharArray();
        int len = input.length;

        if (len % 4 != 0)
            throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
        while (len > 0 && input[len-1] == '=')
            len--;

        // For example, "TWE=" leaves len 3 and outLen 2, while "TWFu" gives 3.
        int outLen = (len * 3) / 4;

        byte[] out = new byte[outLen];
        int op = 0;

        int i = 0;

        while (i < len) {
//   Process 4 characters at a time.
//   c0-c3 are the four characters to be processed; missing trailing ones count as 'A'.
//   b0-b3 are the six-bit quantities they represent.
//   o0-o2 are the three bytes they are converted to.
            char c0 = input[i++];
            char c1 = input[i++];
            // A missing character counts as 'A', which decodes to zero and adds no bits; the
            // out.length checks below drop the extra bytes it would produce.
            char c2 = (i < len) ? input[i++] : 'A';
            char c3 = (i < len) ? input[i++] : 'A';

            if (c0 > 0x007f || c1 > 0x007f || c2 > 0x007f || c3 > 0x007f)
                throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");

            byte b0 = decodeTable[c0];
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];

            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;

            out[op++] = (byte) o0;
            if (op<out.length) out[op++] = (byte) o1;
            if (op<out.length) out[op++] = (byte) o2;
        }

        return out;
    }
}
