/*
 * Two-valued mode; CaptureConfig.captureMode defaults to BY_DIALOG.
 */
package unnamed;

public enum CaptureMode {
    BY_DIALOG,
    CAPTURE
}
