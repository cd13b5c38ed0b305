/*
 * Mutable holder for a shift, units per second defaulting to 1000, and an offset.
 */
package unnamed;

final class TimestampResolution {

    int shift;
    long unitsPerSecond = 1_000;
    double offsetSeconds;
}
