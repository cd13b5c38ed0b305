/*
 * Sixteen public static strings, each built from a byte array with the platform default charset.
 * None is final, so any class in the program can reassign them.
 */
package unnamed;

public final class Literals {

    public static String literal01 = new String(new byte[]{});
    public static String literal02 = new String(new byte[]{});
    public static String literal03 = new String(new byte[]{});
    public static String literal04 = new String(new byte[]{});
    public static String literal05 = new String(new byte[]{});
    public static String literal06 = new String(new byte[]{});
    public static String literal07 = new String(new byte[]{});
    public static String literal08 = new String(new byte[]{});
    public static String literal09 = new String(new byte[]{});
    public static String literal10 = new String(new byte[]{});
    public static String literal11 = new String(new byte[]{});
    public static String literal12 = new String(new byte[]{});
    public static String literal13 = new String(new byte[]{});
    public static String literal14 = new String(new byte[]{});
    public static String literal15 = new String(new byte[]{});
    public static String unlimitedKey = new String(new byte[]{});
}
