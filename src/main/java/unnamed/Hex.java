/*
 * Converts a hex string to bytes, two characters per byte. An odd trailing character is dropped,
 * and any invalid pair logs the error and zeroes the whole buffer. Example: "0aff" gives {10, -1}.
 */
package unnamed;

public final class Hex {

    public static byte[] hexToBytes(String input) {
        int waarde;
        byte[] buffer = new byte[input.length() / 2];
        try {
            for (int i = 0; i < buffer.length; i++) {
                waarde = Integer.parseInt(input.substring(i << 1, (i << 1) + 2), 16);
                buffer[i] = (byte) waarde;
            }
        } catch (NumberFormatException ie) {
            SipLogger.logException(ie);
            for (int j = 0; j < buffer.length; j++) {
                buffer[j] = (byte) 0;
            }
        }
        return buffer;
    }
}
