/*
 * Immutable value tying a keyword and its case sensitivity to a MediaFlow rule and an integer
 * priority; only same-package code can construct it.
 */
package unnamed;

public final class RuleMatch {
    public final String keyword;
    public final boolean caseSensitive;
    public final MediaFlow rule;
    public final int priority;

    RuleMatch(String keyword, boolean caseSensitive, MediaFlow rule, int priority) {
        this.keyword = keyword;
        this.caseSensitive = caseSensitive;
        this.rule = rule;
        this.priority = priority;
    }
}
