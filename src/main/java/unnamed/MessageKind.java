/*
 * Kinds of call-flow entry; NOTE marks annotations rather than SIP messages.
 */
package unnamed;

public enum MessageKind {
    SENT,
    RECEIVED,
    RETRANSMITTED,
    NOTE
}
