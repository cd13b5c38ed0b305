/*
 * Three-valued role option; CaptureConfig.role defaults to AUTO.
 */
package unnamed;

public enum RoleMode {
    AUTO,
    CLIENT,
    SERVER
}
