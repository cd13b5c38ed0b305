/*
 * The RFC 4733 event code of a keypad key: 0-9 give 0-9, * gives 10, # gives 11 and A-D (in
 * either case) give 12-15; any other character gives -1.
 */
package unnamed;

public final class KeypadCodes {

    public static int keyToCode(char key) {
        if (key >= '0' && key <= '9') {
            return key - '0';
        }
        if (key == '*') {
            return 10;
        }
        if (key == '#') {
            return 11;
        }
        if (key >= 'A' && key <= 'D') {
            return 12 + key - 'A';
        }
        if (key >= 'a' && key <= 'd') {
            return 12 + key - 'a';
        }
        return -1;
    }
}
