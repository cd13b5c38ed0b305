/*
 * Base packet type with no fields; a plain instance marks a frame that could not be decoded.
 */
package unnamed;

/**
 * Generic Packet representation
 */
public class Packet {
    /**
     * Shared instance returned at end of input, distinct from the fresh packets returned for
     * undecodable frames.
     */
    public static final Packet EMPTY = new Packet();
}
