/*
 * Parses a -gate option value such as "asr>=99,p95<=300" into GateLimit objects. Each metric name
 * is checked against the fixed METRICS table, and "=" is normalised to "==". METRICS maps each
 * name to a description and a unit, in insertion order. The same table drives the help text, the
 * unit suffixes used when printing, and the number formatting shared with GateLimit and
 * GateResult. Every parse error throws IllegalArgumentException with a message meant for the user.
 * That includes input made only of commas or blanks.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GateSpec {
    /**
     * Raw LinkedHashMap from metric name to String[]{description, unit}. Its insertion order is
     * the order that users see in help and error text.
     */
    private static final Map METRICS;
    /**
     * Matches a name, an operator and an unsigned decimal number, with optional spaces between
     * them. A trailing "%", "ms" or "s" is accepted and then ignored, so "p95 <= 300 ms" parses.
     * Negative numbers and exponents do not match.
     */
    private static final Pattern LIMIT_PATTERN;
    public final String expression;
    /**
     * Unmodifiable view over the list passed to the constructor.
     */
    final List limits;

    private GateSpec(final String expression, final List list) {
        this.expression = expression;
        this.limits = Collections.unmodifiableList(list);
    }

    public static GateSpec parse(final String s) {
        if (s == null || s.trim().isEmpty()) {
            throw new IllegalArgumentException("-gate needs limits, for example -gate asr>=99,p95<=300,mos>=4.0");
        }
        final ArrayList<GateLimit> list = new ArrayList<GateLimit>();
        for (final String part : s.split(",")) {
            final String trim;
            // Empty pieces, as in "a,,b" or a trailing comma, are skipped rather than rejected.
            if (!(trim = part.trim()).isEmpty()) {
                final Matcher matcher;
                if (!(matcher = GateSpec.LIMIT_PATTERN.matcher(trim)).matches()) {
                    throw new IllegalArgumentException("-gate: '" + trim + "' is not a limit like asr>=99 (a name, an operator <, <=, >, >=, == and a number)");
                }
                // Names are lowercased with Locale.ROOT, so "ASR>=99" is accepted and stored as
                // "asr".
                final String lowerCase = matcher.group(1).toLowerCase(Locale.ROOT);
                if (!GateSpec.METRICS.containsKey(lowerCase)) {
                    throw new IllegalArgumentException("-gate: unknown number '" + matcher.group(1) + "'; known are " + String.join(", ", GateSpec.METRICS.keySet()));
                }
                // Storing "=" as "==" means only five operator spellings ever reach GateLimit.
                list.add(new GateLimit(lowerCase, matcher.group(2).equals("=") ? "==" : matcher.group(2), Double.parseDouble(matcher.group(3))));
            }
        }
        if (list.isEmpty()) {
            throw new IllegalArgumentException("-gate needs limits, for example -gate asr>=99,p95<=300,mos>=4.0");
        }
        // The expression keeps the user's trimmed text as it was typed; it is not rebuilt from the
        // parsed limits.
        return new GateSpec(s.trim(), list);
    }

    public static String describeMetrics() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry entry : (Set<Map.Entry>) GateSpec.METRICS.entrySet()) {
            // Element 1 of each entry is the unit, so the output reads like "asr (%), acd (s),
            // attempts, ...".
            sb.append((sb.length() == 0) ? "" : ", ").append((String) entry.getKey()).append(((String[])entry.getValue())[1].isEmpty() ? "" : (" (" + ((String[])entry.getValue())[1] + ")"));
        }
        return sb.toString();
    }

    static String noDataReason(final String s) {
        // Gives the text shown next to a metric that has no value. Any name not listed here, known
        // or not, gets the RTP text from the default branch.
        switch (s) {
            case "packets":
                return "(no RTP was received)";
            case "loss":
                return "(no RTP was received)";
            case "jitter":
                return "(no RTP was received)";
            case "jittermax":
                return "(no RTP was received)";
            case "mos":
                return "(no RTP was received)";
            case "mosmin":
                return "(no RTP was received)";
            case "asr":
                return "(no INVITE was sent or received)";
            case "acd":
                return "(no answered call ended)";
            case "avg":
                return "(no response was timed)";
            case "p50":
                return "(no response was timed)";
            case "p95":
                return "(no response was timed)";
            case "p99":
                return "(no response was timed)";
            case "max":
                return "(no response was timed)";
            case "problems":
                return "(the messages were not checked, -noChecks)";
            default:
                return "(no RTP was received)";
        }
    }

    static String unitSuffix(final String s) {
        // A percent sign is attached directly and other units follow a space, as in "12.5%" or
        // "300 ms". Unknown or unitless metrics get an empty string.
        final String[] metric = (String[]) GateSpec.METRICS.get(s);
        final String unit = metric == null ? "" : metric[1];
        if (unit.isEmpty()) {
            return "";
        }
        if (unit.equals("%")) {
            return "%";
        }
        return " " + unit;
    }

    static String formatNumber(final double n) {
        // Whole values below 1e15 print with no decimals, so 300.0 becomes "300". Other values are
        // rounded half up to two places and have trailing zeros stripped, so 4.125 becomes "4.13"
        // and 2.50 becomes "2.5".
        if (n == Math.rint(n) && Math.abs(n) < 1.0E15) {
            return Long.toString((long)n);
        }
        return new BigDecimal(n).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static {
        (METRICS = new LinkedHashMap()).put("asr", new String[] { "answered calls / INVITE attempts", "%" });
        // The order of these puts is the order of the help text and of the list of known names in
        // error messages.
        GateSpec.METRICS.put("acd", new String[] { "average call duration", "s" });
        GateSpec.METRICS.put("attempts", new String[] { "INVITE attempts", "" });
        GateSpec.METRICS.put("answered", new String[] { "answered calls", "" });
        GateSpec.METRICS.put("unfinished", new String[] { "calls that did not reach the end of the scenario", "" });
        GateSpec.METRICS.put("failedsteps", new String[] { "steps with unexpected messages", "" });
        GateSpec.METRICS.put("avg", new String[] { "average response time", "ms" });
        GateSpec.METRICS.put("p50", new String[] { "50th percentile of the response times", "ms" });
        GateSpec.METRICS.put("p95", new String[] { "95th percentile of the response times", "ms" });
        GateSpec.METRICS.put("p99", new String[] { "99th percentile of the response times", "ms" });
        GateSpec.METRICS.put("max", new String[] { "longest response time", "ms" });
        GateSpec.METRICS.put("packets", new String[] { "RTP packets received", "" });
        GateSpec.METRICS.put("loss", new String[] { "RTP packets lost", "%" });
        GateSpec.METRICS.put("jitter", new String[] { "average RTP jitter", "ms" });
        GateSpec.METRICS.put("jittermax", new String[] { "highest RTP jitter", "ms" });
        GateSpec.METRICS.put("mos", new String[] { "average estimated MOS", "" });
        GateSpec.METRICS.put("mosmin", new String[] { "lowest estimated MOS", "" });
        GateSpec.METRICS.put("problems", new String[] { "SIP/SDP problems found in the messages", "" });
        LIMIT_PATTERN = Pattern.compile("([A-Za-z0-9]+)\\s*(<=|>=|==|=|<|>)\\s*([0-9]+(?:\\.[0-9]+)?)\\s*(?:%|ms|s)?");
    }
}
