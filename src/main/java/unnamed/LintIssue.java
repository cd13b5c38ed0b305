/*
 * One finding from SipMessageChecker: the entry's index in the checked list, a header name or
 * check key, and the message text.
 */
package unnamed;

public final class LintIssue {

    public final int index;

    public final String key;

    public final String message;

    LintIssue(final int index, final String key, final String message) {
        this.index = index;
        this.key = key;
        this.message = message;
    }
}
