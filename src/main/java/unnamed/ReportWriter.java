/*
 * The run report in its forms: the summary of a call table, the verdict against the -gate limits
 * (or, without a gate, against failed, timed-out and unfinished calls), and the text, JSON, HTML,
 * CSV and JUnit XML texts and files built from one list of named values. Used by the console run,
 * the API, the diagnostics bundle and the run window.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and writes the run reports; every member is static.
 */
public final class ReportWriter {

    private ReportWriter() {
    }

    /**
     * The statistics of the run: the finished calls plus the ones still in the table.
     * @param calls the call table, null when there is none (no live calls)
     */
    public static CallStatsSnapshot summarize(CallDatabase calls) {
        List<CallTracker> trackers = new ArrayList<>();
        Map codes = new java.util.HashMap();
        if (calls != null) {
            synchronized (calls) {
                for (Object call : new ArrayList(calls.values())) {
                    if (call != null) {
                        trackers.add(((CallSession) call).tracker);
                    }
                }
                codes.putAll(calls.codeCounts);
            }
        }
        return CallStats.snapshot(trackers, codes);
    }

    //===== The verdict

    /**
     * The value a gate metric measured, NaN when it has no data.
     */
    static double measure(String metric, int leftover, CallStatsSnapshot s) {
        boolean rtp = s.measuredCount > 0;
        switch (metric) {
            case "asr": return s.answerPercent < 0 ? Double.NaN : s.answerPercent;
            case "acd": return s.averageDuration < 0 ? Double.NaN : s.averageDuration / 1000.0;
            case "attempts": return s.totalCalls;
            case "answered": return s.answeredCalls;
            case "unfinished": return leftover;
            case "failedsteps": return failedSteps();
            case "avg": return timed(s.meanLatency);
            case "p50": return timed(s.medianLatency);
            case "p95": return timed(s.p95Latency);
            case "p99": return timed(s.p99Latency);
            case "max": return timed(s.maxLatency);
            case "packets": return rtp ? s.packetsReceived : Double.NaN;
            case "loss": return rtp ? s.lossPercent : Double.NaN;
            case "jitter": return rtp ? s.averageJitter : Double.NaN;
            case "jittermax": return rtp ? s.maxJitter : Double.NaN;
            case "mos": return rtp ? s.averageMos : Double.NaN;
            case "mosmin": return rtp ? s.minMos : Double.NaN;
            case "problems": return s.checks == null ? Double.NaN : s.checks.problemCount;
            default: return Double.NaN;
        }
    }

    //a response time, -1 when none was timed
    private static double timed(long ms) {
        return ms < 0 ? Double.NaN : ms;
    }

    //the scenario steps that saw unexpected messages
    private static int failedSteps() {
        int failed = 0;
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            if (EntryRegistry.getEntry(i).attemptCount.get() > 0) {
                failed++;
            }
        }
        return failed;
    }

    /**
     * Each limit of the gate with what was measured; empty without a gate.
     */
    static List<GateResult> gateResults(int leftover, CallStatsSnapshot s) {
        List<GateResult> results = new ArrayList<>();
        GateSpec gate = Settings.getInstance().callConfig;
        if (gate == null) {
            return results;
        }
        for (Object o : gate.limits) {
            GateLimit limit = (GateLimit) o;
            double value = measure(limit.metric, leftover, s);
            boolean passed;
            switch (limit.operator) {
                case "<": passed = value < limit.threshold; break;
                case "<=": passed = value <= limit.threshold; break;
                case ">": passed = value > limit.threshold; break;
                case ">=": passed = value >= limit.threshold; break;
                default: passed = value == limit.threshold;
            }
            // a value that was not measured meets no limit (NaN compares false)
            results.add(new GateResult(limit, value, passed));
        }
        return results;
    }

    /**
     * The verdict of the run. With a gate its limits alone decide; without one, failed,
     * timed-out and unfinished calls fail the run. The SIP/SDP checks only warn.
     */
    public static ValidationResult verdict(int leftover, CallStatsSnapshot s) {
        List<String> failures = new ArrayList<>();
        if (Settings.getInstance().callConfig != null) {
            for (GateResult result : gateResults(leftover, s)) {
                if (!result.passed) {
                    failures.add(result.formatLine());
                }
            }
            return new ValidationResult(failures);
        }
        if (s.failureCount > 0) {
            failures.add(s.failureCount + (s.failureCount == 1 ? " call failed" : " calls failed"));
        }
        if (s.timeoutCount > 0) {
            failures.add(s.timeoutCount + (s.timeoutCount == 1 ? " call timed out" : " calls timed out"));
        }
        if (leftover > 0) {
            failures.add(leftover + (leftover == 1 ? " call did not finish" : " calls did not finish"));
        }
        return new ValidationResult(failures);
    }

    //===== The named values

    private static String number(double value) {
        return GateSpec.formatNumber(value);
    }

    /**
     * The values of the run as {name, value} pairs: result first, then the calls, the response
     * times, the RTP, the drops, the checks and the final status codes.
     */
    public static List<String[]> propertyList(int started, int leftover, CallStatsSnapshot s) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"result", verdict(leftover, s).passed ? "PASS" : "FAIL"});
        GateSpec gate = Settings.getInstance().callConfig;
        if (gate != null) {
            out.add(new String[]{"gate", gate.expression});
        }
        out.add(new String[]{"calls.started", String.valueOf(started)});
        out.add(new String[]{"calls.unfinished", String.valueOf(leftover)});
        out.add(new String[]{"calls.attempts", String.valueOf(s.totalCalls)});
        out.add(new String[]{"calls.answered", String.valueOf(s.answeredCalls)});
        out.add(new String[]{"calls.asrPercent", s.answerPercent < 0 ? "" : number(s.answerPercent)});
        out.add(new String[]{"calls.averageDurationMs", s.averageDuration < 0 ? "" : String.valueOf(s.averageDuration)});
        out.add(new String[]{"calls.stopped", String.valueOf(s.stoppedCount)});
        out.add(new String[]{"calls.failed", String.valueOf(s.failureCount)});
        out.add(new String[]{"calls.timedOut", String.valueOf(s.timeoutCount)});
        out.add(new String[]{"steps.failed", String.valueOf(failedSteps())});
        out.add(new String[]{"response.count", String.valueOf(s.latencyCount)});
        out.add(new String[]{"response.minMs", s.minLatency < 0 ? "" : String.valueOf(s.minLatency)});
        out.add(new String[]{"response.avgMs", s.meanLatency < 0 ? "" : String.valueOf(s.meanLatency)});
        out.add(new String[]{"response.p50Ms", s.medianLatency < 0 ? "" : String.valueOf(s.medianLatency)});
        out.add(new String[]{"response.p95Ms", s.p95Latency < 0 ? "" : String.valueOf(s.p95Latency)});
        out.add(new String[]{"response.p99Ms", s.p99Latency < 0 ? "" : String.valueOf(s.p99Latency)});
        out.add(new String[]{"response.maxMs", s.maxLatency < 0 ? "" : String.valueOf(s.maxLatency)});
        out.add(new String[]{"rtp.measuredCalls", String.valueOf(s.measuredCount)});
        out.add(new String[]{"rtp.packets", String.valueOf(s.packetsReceived)});
        out.add(new String[]{"rtp.lost", String.valueOf(s.packetsLost)});
        out.add(new String[]{"rtp.lossPercent", number(s.lossPercent)});
        out.add(new String[]{"rtp.jitterMs", number(s.averageJitter)});
        out.add(new String[]{"rtp.jitterMaxMs", number(s.maxJitter)});
        out.add(new String[]{"rtp.mos", number(s.averageMos)});
        out.add(new String[]{"rtp.mosMin", number(s.minMos)});
        out.add(new String[]{"rtp.noFreePort", String.valueOf(s.firstCounter)});
        out.add(new String[]{"rtp.portErrors", String.valueOf(s.labels.size())});
        StringBuilder ports = new StringBuilder();
        for (Object port : s.labels) {
            ports.append(ports.length() == 0 ? "" : " ").append(port);
        }
        out.add(new String[]{"rtp.portErrorPorts", ports.toString()});
        out.add(new String[]{"udp.drops", String.valueOf(s.recognizedDrops)});
        out.add(new String[]{"udp.otherDrops", String.valueOf(s.otherDrops)});
        if (s.checks != null) {
            out.add(new String[]{"checks.messages", String.valueOf(s.checks.messageCount)});
            out.add(new String[]{"checks.problems", String.valueOf(s.checks.problemCount)});
        }
        for (Map.Entry e : (java.util.Set<Map.Entry>) s.statusCounts.entrySet()) {
            out.add(new String[]{"status." + e.getKey(), String.valueOf(e.getValue())});
        }
        for (Map.Entry e : (java.util.Set<Map.Entry>) s.codeCounts.entrySet()) {
            out.add(new String[]{"code." + e.getKey(), String.valueOf(e.getValue())});
        }
        return out;
    }

    //the result of one scenario step
    private static CheckResult stepResult(ScenarioEntry entry) {
        if (entry.attemptCount.get() > 0) {
            return CheckResult.FAIL;
        }
        return entry.executionCount.get() > 0 ? CheckResult.PASS : CheckResult.NOT_REACHED;
    }

    //===== Text

    /**
     * The report printed at the end of a console run.
     */
    public static String textReport(int started, int leftover, CallStatsSnapshot s) {
        StringBuilder out = new StringBuilder(1024);
        String nl = System.lineSeparator();
        out.append("Calls: ").append(started).append(" started, ").append(s.answeredCalls).append(" answered of ")
                .append(s.totalCalls).append(" INVITE attempts")
                .append(s.answerPercent < 0 ? "" : " (ASR " + number(s.answerPercent) + "%)")
                .append(", ").append(leftover).append(" unfinished, ").append(s.failureCount).append(" failed, ")
                .append(s.timeoutCount).append(" timed out").append(nl);
        if (s.latencyCount > 0) {
            out.append("Response times (ms): min ").append(s.minLatency).append(", avg ").append(s.meanLatency)
                    .append(", p50 ").append(s.medianLatency).append(", p95 ").append(s.p95Latency)
                    .append(", p99 ").append(s.p99Latency).append(", max ").append(s.maxLatency)
                    .append(" (").append(s.latencyCount).append(" timed)").append(nl);
        }
        if (s.measuredCount > 0) {
            out.append("RTP: ").append(s.packetsReceived).append(" packets in ").append(s.measuredCount)
                    .append(" calls, lost ").append(s.packetsLost).append(" (").append(number(s.lossPercent))
                    .append("%), jitter ").append(number(s.averageJitter)).append(" ms (max ")
                    .append(number(s.maxJitter)).append(" ms), MOS ").append(number(s.averageMos))
                    .append(" (min ").append(number(s.minMos)).append(")").append(nl);
        }
        if (!s.statusCounts.isEmpty()) {
            out.append("Final status codes: ").append(s.formatStatusCounts()).append(nl);
        }
        if (s.checks != null) {
            out.append("SIP/SDP checks: ").append(s.checks.describe()).append(nl);
        }
        for (GateResult result : gateResults(leftover, s)) {
            out.append("Gate: ").append(result.formatLine()).append(nl);
        }
        out.append("Verdict: ").append(verdict(leftover, s).describe());
        return out.toString();
    }

    /**
     * The run summary for a tooltip.
     */
    public static String summaryHtml(String title, CallStatsSnapshot s) {
        StringBuilder out = new StringBuilder("<html><b>").append(escapeXml(title)).append("</b>");
        out.append("<br>Calls: ").append(s.answeredCalls).append(" answered of ").append(s.totalCalls)
                .append(s.answerPercent < 0 ? "" : " (ASR " + number(s.answerPercent) + "%)");
        out.append("<br>Failed: ").append(s.failureCount).append(", timed out: ").append(s.timeoutCount);
        if (s.latencyCount > 0) {
            out.append("<br>Response p95: ").append(s.p95Latency).append(" ms");
        }
        if (s.measuredCount > 0) {
            out.append("<br>RTP loss ").append(number(s.lossPercent)).append("%, MOS ").append(number(s.averageMos));
        }
        if (s.checks != null) {
            out.append("<br>Checks: ").append(escapeXml(s.checks.describe()));
        }
        return out.append("</html>").toString();
    }

    //===== JSON

    /**
     * The text as a JSON string, quoted and escaped.
     */
    public static String jsonString(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    //a value as a JSON number when it is one, else as a string
    private static String jsonValue(String value) {
        return value.matches("-?[0-9]+(\\.[0-9]+)?") ? value : value.isEmpty() ? "null" : jsonString(value);
    }

    /**
     * The result of the run as JSON.
     */
    public static String jsonText(String label, int started, int leftover, CallStatsSnapshot s) {
        ValidationResult verdict = verdict(leftover, s);
        StringBuilder out = new StringBuilder(2048);
        out.append("{\n  \"scenario\": ").append(jsonString(label));
        out.append(",\n  \"result\": ").append(jsonString(verdict.passed ? "PASS" : "FAIL"));
        out.append(",\n  \"failures\": [");
        for (int i = 0; i < verdict.failures.size(); i++) {
            out.append(i == 0 ? "" : ", ").append(jsonString((String) verdict.failures.get(i)));
        }
        out.append("],\n  \"gate\": [");
        List<GateResult> gate = gateResults(leftover, s);
        for (int i = 0; i < gate.size(); i++) {
            GateResult r = gate.get(i);
            out.append(i == 0 ? "\n    " : ",\n    ").append("{\"limit\": ").append(jsonString(r.limit.toSpec()))
                    .append(", \"measured\": ").append(Double.isNaN(r.measured) ? "null" : number(r.measured))
                    .append(", \"passed\": ").append(r.passed).append('}');
        }
        out.append(gate.isEmpty() ? "]" : "\n  ]");
        out.append(",\n  \"values\": {");
        boolean first = true;
        for (String[] entry : propertyList(started, leftover, s)) {
            out.append(first ? "\n    " : ",\n    ").append(jsonString(entry[0])).append(": ").append(jsonValue(entry[1]));
            first = false;
        }
        out.append("\n  },\n  \"steps\": [");
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            ScenarioEntry entry = EntryRegistry.getEntry(i);
            out.append(i == 0 ? "\n    " : ",\n    ").append("{\"step\": ").append(jsonString(entry.getHeaderLine()))
                    .append(", \"expected\": ").append(entry.executionCount.get())
                    .append(", \"unexpected\": ").append(entry.attemptCount.get())
                    .append(", \"result\": ").append(jsonString(stepResult(entry).label())).append('}');
        }
        out.append(EntryRegistry.countEntries() == 0 ? "]" : "\n  ]");
        return out.append("\n}\n").toString();
    }

    //===== HTML

    private static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The run report as an HTML page.
     */
    public static String htmlText(String label, int started, int leftover, CallStatsSnapshot s) {
        ValidationResult verdict = verdict(leftover, s);
        StringBuilder out = new StringBuilder(8192);
        out.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Run report ")
                .append(escapeXml(label)).append("</title>\n<style>body{font-family:sans-serif}")
                .append("table{border-collapse:collapse}td,th{border:1px solid #bbb;padding:2px 8px;text-align:left}")
                .append(".PASS{color:#080}.FAIL{color:#c00}.sub{color:#666}</style></head><body>\n");
        out.append("<h1>Run report: ").append(escapeXml(label)).append("</h1>\n");
        out.append("<p>Made ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append(" by ").append(escapeXml(AppInfo.appName + " " + AppInfo.appVersion)).append("</p>\n");
        String result = verdict.passed ? "PASS" : "FAIL";
        out.append("<h2 class=\"").append(result).append("\">").append(escapeXml(verdict.describe())).append("</h2>\n");
        List<GateResult> gate = gateResults(leftover, s);
        if (!gate.isEmpty()) {
            out.append("<h3>Gate</h3>\n<ul>\n");
            for (GateResult r : gate) {
                out.append("<li class=\"").append(r.passed ? "PASS" : "FAIL").append("\">")
                        .append(escapeXml(r.formatLine())).append("</li>\n");
            }
            out.append("</ul>\n");
        }
        out.append("<h3>Values</h3>\n<table>\n");
        for (String[] entry : propertyList(started, leftover, s)) {
            out.append("<tr><th>").append(escapeXml(entry[0])).append("</th><td>").append(escapeXml(entry[1])).append("</td></tr>\n");
        }
        out.append("</table>\n<h3>Steps</h3>\n<table>\n<tr><th>Step</th><th>Expected</th><th>Unexpected</th><th>Result</th></tr>\n");
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            ScenarioEntry entry = EntryRegistry.getEntry(i);
            CheckResult step = stepResult(entry);
            out.append("<tr><td>").append(escapeXml(entry.getHeaderLine())).append("</td><td>").append(entry.executionCount.get())
                    .append("</td><td>").append(entry.attemptCount.get()).append("</td><td class=\"").append(step.name())
                    .append("\">").append(step.label()).append("</td></tr>\n");
        }
        out.append("</table>\n");
        if (s.checks != null) {
            out.append("<h3>SIP/SDP checks</h3>\n<p>").append(escapeXml(s.checks.describe())).append("</p>\n");
        }
        if (s.shownCall != null) {
            out.append("<h3>Call flow: ").append(escapeXml(CallFlowRegistry.describeCall(s.shownCall))).append("</h3>\n")
                    .append(s.shownCall.toHtml(""));
        }
        return out.append("</body></html>\n").toString();
    }

    //===== CSV

    private static String csvField(String text) {
        if (text == null) {
            return "";
        }
        return text.contains(",") || text.contains("\"") || text.contains("\n")
                ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /**
     * The run metrics as CSV: a name,value line each.
     */
    public static String csvText(String label, int started, int leftover, CallStatsSnapshot s) {
        StringBuilder out = new StringBuilder(2048);
        out.append("name,value\n");
        out.append("scenario,").append(csvField(label)).append('\n');
        for (String[] entry : propertyList(started, leftover, s)) {
            out.append(csvField(entry[0])).append(',').append(csvField(entry[1])).append('\n');
        }
        return out.toString();
    }

    //===== JUnit XML

    /**
     * The run as a JUnit XML test suite: a test case per scenario step and one for the verdict.
     */
    public static String junitXml(String label, int started, int leftover, CallStatsSnapshot s) {
        ValidationResult verdict = verdict(leftover, s);
        String suite = escapeXml(label == null ? "run" : label);
        List<String> cases = new ArrayList<>();
        int failures = 0, skipped = 0;
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            ScenarioEntry entry = EntryRegistry.getEntry(i);
            CheckResult step = stepResult(entry);
            StringBuilder c = new StringBuilder("    <testcase classname=\"").append(suite).append("\" name=\"")
                    .append(escapeXml((i + 1) + " " + entry.getHeaderLine())).append('"');
            if (step == CheckResult.FAIL) {
                failures++;
                c.append(">\n      <failure message=\"").append(escapeXml(entry.attemptCount.get() + " unexpected message(s)"))
                        .append("\">").append(escapeXml(entry.describeOccurrences())).append("</failure>\n    </testcase>\n");
            } else if (step == CheckResult.NOT_REACHED) {
                skipped++;
                c.append(">\n      <skipped message=\"NOT REACHED\"/>\n    </testcase>\n");
            } else {
                c.append("/>\n");
            }
            cases.add(c.toString());
        }
        StringBuilder c = new StringBuilder("    <testcase classname=\"").append(suite).append("\" name=\"verdict\"");
        if (verdict.passed) {
            c.append("/>\n");
        } else {
            failures++;
            c.append(">\n      <failure message=\"").append(escapeXml(verdict.describe())).append("\"/>\n    </testcase>\n");
        }
        cases.add(c.toString());
        StringBuilder out = new StringBuilder(4096);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuites>\n  <testsuite name=\"").append(suite)
                .append("\" tests=\"").append(cases.size()).append("\" failures=\"").append(failures)
                .append("\" errors=\"0\" skipped=\"").append(skipped).append("\">\n    <properties>\n");
        for (String[] entry : propertyList(started, leftover, s)) {
            out.append("      <property name=\"").append(escapeXml(entry[0])).append("\" value=\"")
                    .append(escapeXml(entry[1])).append("\"/>\n");
        }
        out.append("    </properties>\n");
        for (String one : cases) {
            out.append(one);
        }
        return out.append("  </testsuite>\n</testsuites>\n").toString();
    }

    //===== Files

    //writes a report; a null path writes nothing, an error is logged
    private static void write(String path, String kind, String text) {
        if (path == null) {
            return;
        }
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            SipLogger.logSevere("The " + kind + " report could not be written to " + path + ": " + e);
            System.out.println("The " + kind + " report could not be written to " + path + ": " + e.getMessage());
        }
    }

    public static void writeJson(String path, String label, int started, int leftover, CallStatsSnapshot s) {
        if (path != null) write(path, "JSON", jsonText(label, started, leftover, s));
    }

    public static void writeHtml(String path, String label, int started, int leftover, CallStatsSnapshot s) {
        if (path != null) write(path, "HTML", htmlText(label, started, leftover, s));
    }

    public static void writeCsv(String path, String label, int started, int leftover, CallStatsSnapshot s) {
        if (path != null) write(path, "CSV", csvText(label, started, leftover, s));
    }

    public static void writeJUnit(String path, String label, int started, int leftover, CallStatsSnapshot s) {
        if (path != null) write(path, "JUnit", junitXml(label, started, leftover, s));
    }

    /**
     * Saves the HTML report in the Reports folder, named after the scenario and the time.
     * @return the file, or null when it could not be written
     */
    public static File saveHtmlReport(String scenario, int started, int leftover, CallStatsSnapshot s) {
        String name = scenario == null || scenario.trim().isEmpty() ? "run" : new File(scenario.trim()).getName();
        name = replaceExtension(name, "").replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File("Reports");
        File file = new File(folder, name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".html");
        try {
            Files.createDirectories(folder.toPath());
            Files.write(file.toPath(), htmlText(scenario, started, leftover, s).getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException | RuntimeException e) {
            SipLogger.logSevere("The run report could not be saved to " + file + ": " + e);
            return null;
        }
    }

    /**
     * Whether a file name has a report extension (.html, .htm, .csv or .xml).
     */
    public static boolean isReportFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".csv") || lower.endsWith(".xml");
    }

    /**
     * The name with its extension replaced (or added): "a.csv" with ".html" gives "a.html".
     */
    public static String replaceExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return (dot > slash && dot > 0 ? name.substring(0, dot) : name) + extension;
    }
}
