package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Immutable snapshot of call-processing, media and system statistics,
 * built from a StatsAccumulator and the captured entries.
 */
public final class CallStatsSnapshot {

  // ---- call processing ----------------------------------------------

  public final long totalCalls;

  public final long answeredCalls;

  /** answeredCalls as a percentage of totalCalls, -1.0 when there were no calls. */
  public final double answerPercent;

  /** Average of the recorded durations, -1 when none were recorded. */
  public final long averageDuration;

  /** Number of durations the average is based on. */
  public final int durationCount;

  /** Final status code -> number of calls that ended with it. */
  public final Map statusCounts;

  // ---- timing -------------------------------------------------------

  public final int latencyCount;

  public final long minLatency;

  public final long meanLatency;

  /** Median. */
  public final long medianLatency;

  /** 95th percentile. */
  public final long p95Latency;

  /** 99th percentile. */
  public final long p99Latency;

  public final long maxLatency;

  // ---- RTP / MOS ----------------------------------------------------

  /** Dialogs whose stream received at least one packet. */
  public final long measuredCount;

  public final long packetsReceived;

  public final long packetsLost;

  /** packetsLost as a percentage of the expected packets, 0 when none were expected. */
  public final double lossPercent;

  /** Mean jitter over the measured dialogs. */
  public final double averageJitter;

  /** Largest per-stream maximum jitter. */
  public final double maxJitter;

  /** Mean MOS over the measured dialogs. */
  public final double averageMos;

  /** Lowest per-stream MOS, 0 when nothing was measured. */
  public final double minMos;

  // ---- system -------------------------------------------------------

  public final long stoppedCount;

  public final long failureCount;

  public final long timeoutCount;

  /** name -> value, sorted by name. */
  public final Map codeCounts;

  // ---- UDP drop counters --------------------------------------------
  public final long recognizedDrops;
  public final long otherDrops;

  public final ValidationSummary checks;
  public final List labels;
  public final long firstCounter;
  public final long secondCounter;
  public final long thirdCounter;

  // ---- captured events ----------------------------------------------
  public final List<CallFlow> entries;

  /** The call to show: the first failed call, else an active one, else the last one. */
  public final CallFlow shownCall;

  /** Lazily computed report over entries. */
  private Report cachedReport;

  /** Report over the captured entries, computed once on demand. */
  public final synchronized Report getReport() {
    if (cachedReport == null) {
      cachedReport = CallFlowRegistry.snapshot(entries);
    }
    return cachedReport;
  }

  CallStatsSnapshot(StatsAccumulator a, List<CallFlow> e) {
    entries = Collections.unmodifiableList(e);
    checks = SipSdpChecker.snapshot();
    labels = Collections.unmodifiableList(new ArrayList(CallStats.seenIds));
    firstCounter = CallStats.startCounter.get();
    secondCounter = CallStats.sentCounter.get();
    thirdCounter = CallStats.failedCounter.get();
    recognizedDrops = UdpDropMonitor.getRecognizedDrops();
    otherDrops = UdpDropMonitor.getOtherDrops();
    shownCall = CallFlowRegistry.mostRelevant(e);

    stoppedCount = a.stoppedCount;
    failureCount = a.failedCount;
    timeoutCount = a.timedOutCount;

    codeCounts = Collections.unmodifiableMap(new TreeMap(a.codeCounts));

    totalCalls = a.calls;
    answeredCalls = a.answered;
    answerPercent = a.calls == 0 ? -1.0 : 100.0 * a.answered / a.calls;
    long ms = 0;
    for (Long d : (List<Long>) a.durations) ms += d;
    durationCount = a.durations.size();
    averageDuration = durationCount == 0 ? -1 : ms / durationCount;
    statusCounts = Collections.unmodifiableMap(new TreeMap(a.statusCounts));

    latencyCount = CallStats.sampleCount();
    minLatency = CallStats.minSample();
    meanLatency = CallStats.meanSample();
    medianLatency = CallStats.percentile(50.0);
    p95Latency = CallStats.percentile(95.0);
    p99Latency = CallStats.percentile(99.0);
    maxLatency = CallStats.maxSample();

    measuredCount = a.measured;
    packetsReceived = a.lengthSum;
    packetsLost = a.lostSum;
    lossPercent = a.expectedSum <= 0 ? 0.0 : 100.0 * a.lostSum / a.expectedSum;
    averageJitter = a.measured == 0 ? 0.0 : a.jitterSum / a.measured;
    maxJitter = a.maxJitter;
    averageMos = a.measured == 0 ? 0.0 : a.mosSum / a.measured;
    minMos = a.measured == 0 ? 0.0 : a.minMos;
  }

  /** Final status codes observed with their counts, comma separated; empty when none. */
  public final String formatStatusCounts() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry e : (Set<Map.Entry>) statusCounts.entrySet()) {
      sb.append(sb.length() == 0 ? "" : ", ")
        .append(e.getKey()).append("")
        .append(e.getValue());
    }
    return sb.toString();
  }
}
