/*
 * Mutable holder for a pcapng interface: its link type, and its time resolution as nanoseconds per
 * tick (defaulting to 1000, microseconds) or, when finer or a power of 2, ticks per nanosecond.
 */
package unnamed;

final class TimestampResolution {

    int linkType;
    long nanosPerTick = 1_000;
    double ticksPerNano;
}
