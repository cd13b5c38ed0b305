/*
 * Marks loggers as application loggers and adds no members to SLF4J's Logger.
 */
package unnamed;

import org.slf4j.Logger;

public interface AppLogger extends Logger {
}
