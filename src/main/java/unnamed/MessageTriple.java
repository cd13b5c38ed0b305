/*
 * Mutable holder for three message slots, all null until assigned.
 */
package unnamed;

final class MessageTriple {
    SipMessage2 first, second, third;
}
