/*
 * Gathers call counts, final status codes, setup delays and RTP totals from CallTracker objects
 * one record call at a time; CallStatsSnapshot then reads these fields directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * Single-pass accumulator over the dialog trackers; its totals are turned
 * into a CallStatsSnapshot snapshot.
 */
final class StatsAccumulator {

  // ---- call processing ----------------------------------------------
  long calls;
  long answered;
  final List durations = new ArrayList();
  final Map statusCounts = new TreeMap();

  // ---- media ---------------------------------------------------------
  long measured;
  long lengthSum;
  long expectedSum;
  long lostSum;
  double jitterSum;
  double maxJitter;
  double mosSum;
  /**
   * Starts at Double.MAX_VALUE so the first measured MOS becomes the minimum; CallStatsSnapshot
   * reports 0 instead when nothing was measured.
   */
  double minMos = Double.MAX_VALUE;

  // ---- system --------------------------------------------------------
  long stoppedCount;
  long failedCount;
  long timedOutCount;

  // ---- reported values ----------------------------------------------
  final Map codeCounts = new TreeMap();

  /** Folds one dialog into the totals. */
  final void record(CallTracker e, boolean measure, long status) {
    RtpStatistics buffer;
    int code;

    // Only dialogs with an INVITE count as calls, and a delay is kept only for answered ones when
    // measure is set.
    if (e.hasInvite()) {
      calls++;
      if ((code = e.getFinalStatusCode()) > 0) {
        statusCounts.merge(code, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
      }
      if (e.isInviteAnswered()) {
        answered++;
        if (measure) {
          long d = e.setupDelay(status);
          durations.add(d);
        }
      }
    }

    // Media totals are taken for any dialog whose stream received packets, whether or not it had
    // an INVITE.
    if ((buffer = e.buffer).getPacketsReceived() > 0) {
      measured++;
      lengthSum += buffer.getPacketsReceived();
      expectedSum += buffer.getPacketsExpected();
      lostSum += buffer.getPacketsLost();
      jitterSum += buffer.getJitterMs();
      maxJitter = Math.max(maxJitter, buffer.getMaxJitterMs());
      double f = buffer.getMos();
      mosSum += f;
      minMos = Math.min(minMos, f);
    }
  }
}
