/*
 * Package-private holder of an attribute's text and its separator character.
 */
package unnamed;

public final class SdpAttribute {
    String text;
    char separator;
}
