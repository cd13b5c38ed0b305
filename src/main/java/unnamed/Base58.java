/*
 * Converts byte arrays to and from base-58 text using positional big-number arithmetic on byte
 * arrays. The static initializer builds the digit alphabet and a reverse lookup from ASCII code to
 * digit value. Both decode and encode call divmod repeatedly, and each call peels one output digit
 * off the least significant end of the number. Leading zero bytes and leading zero digits are
 * carried across one for one, outside the arithmetic.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Base58 {

    private static final char[] alphabet;
    /**
     * Maps each of the 128 ASCII codes to its position in alphabet, or to -1 if it is not a digit.
     */
    private static final int[] digitIndex;

    static {
        alphabet = StringDecoder.decode(new int[]{}).toCharArray();
        // The table has only 128 slots, so every alphabet character must be below 128, or the fill
        // loop throws ArrayIndexOutOfBoundsException when the class loads.
        digitIndex = new int[128];
        for (int i = 0; i < digitIndex.length; i++) {
            digitIndex[i] = -1;
        }
        for (int i = 0; i < alphabet.length; i++) {
            digitIndex[alphabet[i]] = i;
        }
    }

    /**
     * Returns a new array holding original[from, to). A from greater than to makes the array size
     * negative and throws.
     */
    private static byte[] copyRange(byte[] original, int from, int to) {
        byte[] range = new byte[to - from];
        System.arraycopy(original, from, range, 0, range.length);
        return range;
    }

    /**
     * Turns each character into its digit value, then divides the digit array by 256 again and
     * again, writing each remainder as the next byte from the right. An empty string gives an
     * empty array. A character outside the alphabet raises an Exception, which rethrow passes on
     * unchecked.
     */
    public static byte[] decode(String encoded) {
        try {
            if (encoded.length() == 0) {
                return new byte[0];
            }
            byte[] input = new byte[encoded.length()];
            for (int i = 0; i < encoded.length(); i++) {
                char c = encoded.charAt(i);
                int digit = -1;
                // Characters at or above 128 are rejected without indexing the table.
                if (c >= 0 && c < 128) {
                    digit = digitIndex[c];
                }
                if (digit < 0) {
                    throw new Exception("Illegal character " + c + "" + i);
                }
                input[i] = (byte) digit;
            }
            // Each leading zero digit stands for one zero byte. These digits are counted here and
            // added back as zero bytes at the end.
            int zeros = 0;
            while (zeros < input.length && input[zeros] == 0) {
                zeros++;
            }
            // Base 58 is smaller than 256, so the decoded bytes never outnumber the input digits.
            byte[] decoded = new byte[encoded.length()];
            int outputStart = decoded.length;
            int inputStart = zeros;
            while (inputStart < input.length) {
                // Once the leading remaining digit becomes zero, the start moves right. The loop
                // ends when every digit is zero.
                decoded[outputStart - 1] = divmod(input, inputStart, 58, 256);
                if (input[inputStart] == 0) {
                    inputStart++;
                }
                outputStart--;
            }
            while (outputStart < decoded.length && decoded[outputStart] == 0) {
                outputStart++;
            }
            // Stepping back by zeros puts that many zero bytes in front, since those slots are
            // zero. Example: digits [0, 1] give zeros=1, one remainder 1 at the last slot, and a
            // result of [0, 1].
            return copyRange(decoded, outputStart - zeros, decoded.length);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Divides the number (digits in the given base, from firstDigit on) in place and returns the remainder.
    private static byte divmod(byte[] number, int firstDigit, int base, int divisor) {
        int remainder = 0;
        for (int i = firstDigit; i < number.length; i++) {
            // Java bytes are signed, so & 0xff reads each one as 0..255. The remainder stays below
            // divisor, so temp / divisor stays below base and fits a digit.
            int digit = number[i] & 0xff;
            int temp = (remainder * base) + digit;
            number[i] = (byte) (temp / divisor);
            remainder = temp % divisor;
        }
        // The remainder is below divisor (at most 256), so the byte cast keeps all of its bits.
        // encode's values 0..57 stay positive and index alphabet directly.
        return (byte) remainder;
    }

    /**
     * Works on a copy, because divmod overwrites its array. Each division by 58 yields one digit
     * from the right. A byte needs at most about 1.37 base-58 digits, so twice the input length is
     * enough room.
     */
    public static String encode(byte[] input) {
        if (input.length == 0) {
            return "";
        }
        byte[] input2 = copyRange(input, 0, input.length);
        int zeros = 0;
        while (zeros < input2.length && input2[zeros] == 0) {
            zeros++;
        }
        byte[] encoded = new byte[input2.length << 1];
        int outputStart = encoded.length;
        int inputStart = zeros;
        while (inputStart < input2.length) {
            encoded[outputStart - 1] = (byte) alphabet[divmod(input2, inputStart, 256, 58)];
            if (input2[inputStart] == 0) {
                inputStart++;
            }
            outputStart--;
        }
        // Drops leading zero digits produced by the arithmetic, before the counted zero bytes are
        // written back.
        while (outputStart < encoded.length && encoded[outputStart] == alphabet[0]) {
            outputStart++;
        }
        // Prepends one zero digit for each leading zero byte of the input.
        while (true) {
            zeros--;
            if (zeros < 0) {
                break;
            }
            encoded[outputStart - 1] = (byte) alphabet[0];
            outputStart--;
        }
        byte[] copyRange = copyRange(encoded, outputStart, encoded.length);
        try {
            // Every Java platform is required to support US-ASCII, so the catch is not expected to
            // run.
            return new String(copyRange, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            SipLogger.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Casting to the type parameter lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(th) so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
