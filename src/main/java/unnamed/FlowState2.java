/*
 * Mutable holder for an output spec, an always-allocated pending list, lists and a session map
 * that stay null until assigned, and a sequence counter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FlowState2 {
    OutputSpec output;
    final List<String> pending = new ArrayList<>();
    List<String> dialogs, files;
    Map<String, Session2> sessions;
    int sequence;
    Map<String, SipMessage2> counters = new HashMap<>();
}
