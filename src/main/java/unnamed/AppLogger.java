/*
 * Marks loggers as application loggers and adds no members to Logger2.
 */
package unnamed;

public interface AppLogger extends Logger2 {
}
