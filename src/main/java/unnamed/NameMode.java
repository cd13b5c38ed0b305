/*
 * Two-valued option; CaptureConfig.nameMode defaults to KEEP.
 */
package unnamed;

public enum NameMode {
    KEEP,
    KEYWORDS
}
