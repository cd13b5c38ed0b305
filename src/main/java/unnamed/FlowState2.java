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
    final List<CapturedSipMessage> pending = new ArrayList<>();
    List<CapturedSipMessage> dialogs;
    List<RuleMatch> files;
    Map<CapturedSipMessage, CapturedSipMessage> sessions;
    int sequence;
    Map<Integer, MessageTriple> counters = new HashMap<>();
}
