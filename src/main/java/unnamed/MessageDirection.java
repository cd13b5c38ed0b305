/*
 * Direction of a scenario entry: in, out, or none for non-message steps.
 */
package unnamed;

public enum MessageDirection {
    IN,
    NONE,
    OUT
}
