// Tests of the run report: the verdict with and without a gate, the stop reasons, the forms.
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWriterTest {

    @BeforeEach
    void clean() {
        CallStats.reset();
        Settings.getInstance().callConfig = null;
    }

    @AfterEach
    void noGate() {
        Settings.getInstance().callConfig = null;
    }

    private static CallStatsSnapshot stats(Map<Integer, Integer> codes) {
        return CallStats.snapshot(java.util.List.of(), codes);
    }

    @Test
    void gateAloneDecides() {
        for (long ms : new long[]{100, 120, 250, 400}) CallStats.addSample(ms);
        Settings.getInstance().callConfig = GateSpec.parse("p50<=200,unfinished==0");
        ValidationResult pass = ReportWriter.verdict(0, stats(new HashMap<>()));
        assertTrue(pass.passed, pass.describe());
        Settings.getInstance().callConfig = GateSpec.parse("p95<=300,mos>=4");
        ValidationResult fail = ReportWriter.verdict(0, stats(new HashMap<>()));
        assertFalse(fail.passed);
        assertEquals(2, fail.failures.size());
        assertTrue(fail.describe().contains("p95 400 ms <= 300 FAIL"), fail.describe());
        // a metric without data meets no limit
        assertTrue(fail.describe().contains("mos not measured (no RTP was received)"), fail.describe());
    }

    @Test
    void withoutGateFailedTimedOutAndUnfinishedCallsFail() {
        assertTrue(ReportWriter.verdict(0, stats(new HashMap<>())).passed);
        assertEquals("FAIL: 2 calls did not finish", ReportWriter.verdict(2, stats(new HashMap<>())).describe());
        CallStats.recordCause(StopReason.FAILED, 486);
        CallStats.recordCause(StopReason.TIMED_OUT, 408);
        CallStats.recordCause(StopReason.TIMED_OUT, 408);
        CallStats.recordCause(StopReason.STOPPED, 200);
        CallStatsSnapshot s = stats(Map.of(200, 3));
        // each stop reason under its own name
        assertEquals(1, s.failureCount);
        assertEquals(2, s.timeoutCount);
        assertEquals(1, s.stoppedCount);
        assertEquals(4, s.codeCounts.get(200));
        assertEquals("FAIL: 1 call failed; 2 calls timed out", ReportWriter.verdict(0, s).describe());
    }

    @Test
    void formsAreWellFormedAndCarryTheResult(@TempDir Path dir) throws Exception {
        CallStats.addSample(80);
        Settings.getInstance().callConfig = GateSpec.parse("attempts>=1");
        CallStatsSnapshot s = stats(Map.of(200, 1));
        String xml = ReportWriter.junitXml("a&b.txt", 1, 0, s);
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertTrue(xml.contains("failures=\"1\""), xml);
        String json = ReportWriter.jsonText("a\"b", 1, 0, s);
        assertTrue(json.startsWith("{\n  \"scenario\": \"a\\\"b\",\n  \"result\": \"FAIL\""), json);
        assertTrue(json.contains("\"response.p95Ms\": 80"), json);
        assertTrue(json.endsWith("}\n"));
        assertTrue(ReportWriter.csvText("s,1", 1, 0, s).startsWith("name,value\nscenario,\"s,1\"\nresult,FAIL\ngate,attempts>=1\n"));
        assertTrue(ReportWriter.textReport(1, 0, s).endsWith("Verdict: FAIL: attempts 0 >= 1 FAIL"));
        assertTrue(ReportWriter.summaryHtml("T<", s).startsWith("<html><b>T&lt;</b>"));
        assertTrue(ApiServer.prometheusText(3, false, 1, 0, s).contains("_result_pass 0\n"));
        // the files, and a null path that writes nothing
        File html = dir.resolve("r.html").toFile();
        ReportWriter.writeHtml(html.getPath(), "x", 1, 0, s);
        ReportWriter.writeJson(null, "x", 1, 0, s);
        assertTrue(Files.readString(html.toPath()).contains("<h2 class=\"FAIL\">"));
        ReportWriter.writeCsv(dir.resolve("no/such/dir.csv").toString(), "x", 1, 0, s);
        assertFalse(dir.resolve("no").toFile().exists());
    }

    @Test
    void reportFileNames() {
        assertTrue(ReportWriter.isReportFile("A.HTM"));
        assertFalse(ReportWriter.isReportFile("a.txt"));
        assertEquals("run.csv", ReportWriter.replaceExtension("run.html", ".csv"));
        assertEquals("dir.v2/run.xml", ReportWriter.replaceExtension("dir.v2/run", ".xml"));
        assertEquals("\"\\u003c/x\\n\"", ReportWriter.jsonString("</x\n"));
    }
}
