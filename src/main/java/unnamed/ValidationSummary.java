package unnamed;

import java.util.List;

/**
 * Analysis summary: message and problem counts and the kinds of problems found.
 */
public final class ValidationSummary {
    public final long messageCount;
    public final long problemCount;
    public final long ruleCount;
    public final List<SipIssue> kinds;

    ValidationSummary(long messageCount, long problemCount, long ruleCount, List<SipIssue> kinds) {
        this.messageCount = messageCount;
        this.problemCount = problemCount;
        this.ruleCount = ruleCount;
        this.kinds = kinds;
    }

    /** Status bar text: the total problem count or a no-problems summary. */
    public final String describe() {
        return problemCount == 0
                ? "no problems in " + messageCount + (messageCount == 1 ? " message" : " messages")
                : problemCount + (problemCount == 1 ? " problem" : " problems")
                + " (" + kinds.size() + (kinds.size() == 1 ? " kind" : " kinds")
                + "" + messageCount + (messageCount == 1 ? " message" : " messages");
    }
}
