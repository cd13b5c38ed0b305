/*
 * Mutable holder for three message slots, all null until assigned.
 */
package unnamed;

final class MessageTriple {
    CapturedSipMessage first, second, third;
}
