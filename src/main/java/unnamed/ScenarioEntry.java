/*
 * Base type for one step of a call scenario. parse picks the matching subclass from the first
 * recognised line of a block of scenario text, and each subclass supplies its display strings, its
 * text form and its execute step. toText wraps getText with optional prefix and suffix lines. Each
 * entry keeps atomic execution and attempt counters and a concurrent occurrence map. resetCounters
 * zeroes the counters but leaves the map as it is.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ScenarioEntry {

    public MessageDirection direction;
    /**
     * Both constructors leave index at -1 and the counters at zero. resetCounters can run here
     * because the AtomicInteger field initializers run before the constructor body, even though
     * those fields are declared further down.
     */
    public ScenarioEntry() {
        this.kind = ScenarioEntryKind.NONE;
        this.direction = MessageDirection.NONE;
        resetCounters();
        this.index = -1;
    }

    public ScenarioEntry(final ScenarioEntryKind kind, final MessageDirection direction) {
        this.kind = kind;
        this.direction = direction;
        resetCounters();
        this.index = -1;
    }

    public final AtomicInteger executionCount = new AtomicInteger();

    private int index;

    public ScenarioEntryKind kind;

    public final AtomicInteger attemptCount = new AtomicInteger();

    /**
     * Keys must be Strings and values Integers, because describeOccurrences casts them to those
     * types.
     */
    public final ConcurrentHashMap occurrences = new ConcurrentHashMap(5);

    /**
     * Reads the text line by line and returns at the first line that passes any test, so a later
     * line never decides the type once an earlier one has matched. Within one line the tests run
     * in the order shown: a line starting set_Variable= that also contains =save( becomes a
     * SetVariableAction. The whole text, not only the matching line, goes to the chosen
     * constructor. Returns null when no line matches.
     */
    public static ScenarioEntry parse(final String text) {
        BufferedReader reader;

        reader = new BufferedReader(new StringReader(text));

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Arrow lines mark a SIP message, in either direction.
                if (line.startsWith("---------->") || line.startsWith("<----------")) {
                    return new SipMessage(text);
                } else if (line.startsWith("cmd_Pause=")) {
                    return new PauseCommand(text);
                } else if (line.startsWith("cmd_PlayPcap=")) {
                    return new PlayPcapCommand(text);
                } else if (line.startsWith("cmd_RTPEcho")) {
                    return new RtpEchoCommand(text);
                } else if (line.startsWith("cmd_RTPSpeech")) {
                    return new RtpSpeechCommand(text);
                } else if (line.startsWith("cmd_DialDigits=")) {
                    return new DialDigitsCommand(text);
                } else if (line.startsWith("set_Variable=")) {
                    return new SetVariableAction(text);
                } else if (line.startsWith("assert=")) {
                    return new Assertion(text);
                } else if (line.contains("=save(")) {
                    return new SdpVariableCommand(text);
                } else if (line.contains("=rand[")) {
                    return new RandomVariableCommand(text);
                } else if (line.startsWith("label=")) {
                    return new LabelStatement(text);
                } else if (line.startsWith("goto=")) {
                    return new GotoStatement(text);
                } else if (line.startsWith("condition=")) {
                    return new ConditionStatement(text);
                } else if (line.startsWith("cmd_setRemote=")) {
                    return new SetRemoteCommand(text);
                } else if (line.startsWith("cmd_NewDialog")) {
                    return new NewDialogCommand(text);
                } else if (line.startsWith("waitRTP")) {
                    return new WaitRtpCommand(text);
                } else if (line.startsWith("waitVideo")) {
                    return new WaitVideoCommand(text);
                } else if (line.startsWith("cmd_Spec")) {
                    return new SpecialCommand(text);
                } else if (line.startsWith("cmd_setMediaPort")) {
                    return new SetMediaPortCommand(text);
                }
            }
        } catch (final IOException e) {
            ErrorDialogs.showError(e, "Update Messages");
        }

        // The warning shows only the first line of the trimmed text: for '  foo' followed by a
        // line 'bar' it shows foo. A text with no newline is shown whole.
        final String trimmed = text.trim();
        final int newlineIndex;
        SipLogger.logWarning("Scenario entry is not recognised and is ignored: '" + ((newlineIndex = trimmed.indexOf('\n')) > 0 ? trimmed.substring(0, newlineIndex).trim() : trimmed) + "'");
        return null;
    }

    public boolean isOptional() {
        return false;
    }

    public abstract String getHeaderLine();

    public abstract String getText();

    // Lines that toText() writes before (prefixLines) and after (suffixLines) getText(),
    // each ending with \r\n.
    public List prefixLines = Collections.emptyList();
    List suffixLines = Collections.emptyList();
    /**
     * Stores its own ArrayList copy, so later changes to the caller's list do not show here. Null
     * gives an empty list.
     */
    public final void setPrefixLines(final List prefixLines) {
        this.prefixLines = prefixLines == null ? Collections.emptyList() : new ArrayList(prefixLines);
    }

    /**
     * Returns getText unchanged when there are no extra lines. Otherwise one more \r\n follows the
     * prefix lines unless the text already begins with a line break, and a \r\n goes before the
     * suffix lines only when the text does not end in \n. Example: prefix ["// a"] and text
     * "cmd_Pause=1" give "// a\r\n\r\ncmd_Pause=1".
     */
    public final String toText() {
        final String text = getText();
        if (prefixLines.isEmpty() && suffixLines.isEmpty()) {
            return text;
        }
        final StringBuilder sb = new StringBuilder(text.length() + 256);
        if (!prefixLines.isEmpty()) {
            for (final Iterator i = prefixLines.iterator(); i.hasNext(); ) {
                sb.append((String) i.next()).append("\r\n");
            }
            if (!text.startsWith("\r") && !text.startsWith("\n")) {
                sb.append("\r\n");
            }
        }
        sb.append(text);
        if (!suffixLines.isEmpty()) {
            if (!text.endsWith("\n")) {
                sb.append("\r\n");
            }
            for (final Iterator i = suffixLines.iterator(); i.hasNext(); ) {
                sb.append((String) i.next()).append("\r\n");
            }
        }
        return sb.toString();
    }

    public abstract String getDescription();

    public abstract String getTitle();

    /**
     * Builds count, x and key for each map entry, joined by commas, for example 3xINVITE,1xBYE.
     * The order is the map's iteration order, which ConcurrentHashMap does not fix. An empty map
     * gives an empty string.
     */
    public final String describeOccurrences() {
        final ConcurrentHashMap counts;
        final StringBuilder sb;

        counts = this.occurrences;
        sb = new StringBuilder();

        for (Iterator keys = counts.keySet().iterator(); keys.hasNext();) {
            final String key;

            key = (String)keys.next();

            sb.append(((Integer)counts.get(key)).intValue());
            sb.append('x');
            sb.append(key);
            sb.append(',');
        }

        // Drops the trailing comma left by the last entry.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    public final void recordExecution() {
        this.executionCount.incrementAndGet();
    }

    public final void recordAttempt() {
        this.attemptCount.incrementAndGet();
    }

    /**
     * The subclasses shown record the execution, report to engine.markChanged, call
     * client.advance and return true. They signal a failed step by throwing ScenarioException.
     */
    public abstract boolean execute(final CallSession call, final CallHost engine) throws ScenarioException;

    public boolean checkPrecondition(final CallSession client, final CallHost engine) {
        return true;
    }

    public abstract boolean canRun(final CallSession client);

    /**
     * Leaves occurrences untouched.
     */
    public final void resetCounters() {
        this.executionCount.set(0);
        this.attemptCount.set(0);
    }

    public String getName() {
        return "null";
    }
}
