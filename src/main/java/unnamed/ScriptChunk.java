package unnamed;

import java.util.List;

/**
 * One chunk of a script: a body block delimited by {@code ---------} lines,
 * together with the {@code //} comment lines attached to it (see
 * {@link ScriptUpdateWorker}).
 *
 * @param text             the raw body block
 * @param comments         comment lines attached to the entry
 * @param trailingComments comment lines after the last block of the script
 */
public record ScriptChunk (
	String text, List<String> comments, List<String> trailingComments) {}
