/*
 * Mutable per-conversation record: counters and flags, a version starting at 1, a set of seen
 * strings, the output spec of each Call-ID in insertion order, and three hash maps (user names by
 * Call-ID, media types by port, generated values by key).
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ConversationState {
    int frames;
    int version = 1;
    boolean done;
    String source, label;
    int offset;
    Set<String> seen = new HashSet<>();
    CapturedSipMessage message;
    Map<String, OutputSpec> ordered = new LinkedHashMap<>();
    Map<String, String[]> byId = new HashMap<>();
    Map<Integer, String> byName = new HashMap<>();
    Map<String, String> byKey = new HashMap<>();
    boolean audio, multimedia;
}
