/*
 * Choices read by CaptureConfig.shouldRotate; EXACT rotates on any count of one or more.
 */
package unnamed;

public enum RotationPolicy {
    EXACT,
    /** Buckets de {@code threshold} frames. */
    THRESHOLD,
    /** Un seul fichier, sans rotation. */
    NONE
}
