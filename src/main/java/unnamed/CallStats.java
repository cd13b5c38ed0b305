/*
 * Collects a test run's call results in process-wide static state. Call outcomes go into one
 * StatsAccumulator, response times into a sample list, and seen ids, starts, sends and failures
 * into separate structures. Most methods lock the class, but the AtomicLong counters are changed
 * without that lock. snapshot returns a copy that also counts the calls still in progress. reset
 * clears all of this, plus the counters in UdpDropMonitor, CallFlowRegistry and SipSdpChecker, so
 * that a new run starts from zero. The sample statistics return -1 when nothing has been recorded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

public final class CallStats
{
    /**
     * Holds Long values. addSample drops negatives, so every stored sample is zero or greater.
     */
    private static final List samples = new ArrayList();
    private static final StatsAccumulator totals = new StatsAccumulator();
    /**
     * Integer ids. markSeen returns true only the first time it sees an id, until reset clears the
     * set.
     */
    static final TreeSet seenIds = new TreeSet();
    static final AtomicLong startCounter = new AtomicLong();
    static final AtomicLong sentCounter = new AtomicLong();
    static final AtomicLong failedCounter = new AtomicLong();
    
    public static synchronized void reset() {
        CallStats.samples.clear();
        CallStats.totals.calls = 0L;
        CallStats.totals.answered = 0L;
        CallStats.totals.durations.clear();
        CallStats.totals.statusCounts.clear();
        CallStats.totals.measured = 0L;
        CallStats.totals.lengthSum = 0L;
        CallStats.totals.expectedSum = 0L;
        CallStats.totals.lostSum = 0L;
        CallStats.totals.jitterSum = 0.0;
        CallStats.totals.maxJitter = 0.0;
        CallStats.totals.mosSum = 0.0;
        CallStats.totals.minMos = Double.MAX_VALUE;
        CallStats.totals.stoppedCount = 0L;
        CallStats.totals.failedCount = 0L;
        CallStats.totals.timedOutCount = 0L;
        CallStats.totals.codeCounts.clear();
        CallStats.seenIds.clear();
        UdpDropMonitor.resetDropCounters();
        CallStats.sentCounter.set(0L);
        CallStats.startCounter.set(0L);
        CallStats.failedCounter.set(0L);
        CallFlowRegistry.reset();
        SipSdpChecker.reset();
    }
    
    public static boolean isFirstStart() {
        // Only the caller that moves the counter from 0 to 1 gets true. After reset sets it back
        // to 0, the next caller gets true again.
        return CallStats.startCounter.incrementAndGet() == 1L;
    }
    
    public static void incrementSent() {
        CallStats.sentCounter.incrementAndGet();
    }
    
    public static void incrementFailed() {
        CallStats.failedCounter.incrementAndGet();
    }
    
    public static synchronized boolean markSeen(final int id) {
        return CallStats.seenIds.add(id);
    }
    
    public static synchronized void recordCause(final StopReason stopReason, final int code) {
        // Each stop reason is counted under its own name. The code is tallied in codeCounts in every
        // case.
        switch (stopReason) {
            case STOPPED: {
                ++CallStats.totals.stoppedCount;
                break;
            }
            case FAILED: {
                ++CallStats.totals.failedCount;
                break;
            }
            default: {
                ++CallStats.totals.timedOutCount;
                break;
            }
        }
        CallStats.totals.codeCounts.merge(code, 1, (BiFunction<Integer, Integer, Integer>)Integer::sum);
    }
    
    public static synchronized void recordSuccess(final CallTracker callTracker) {
        // A call is recorded only when the tracker is active and markDone returns true.
        // recordFailure uses the same guard and passes false as the outcome.
        if (callTracker != null && callTracker.isCallActive() && callTracker.markDone()) {
            CallStats.totals.record(callTracker, true, System.currentTimeMillis());
        }
    }
    
    public static synchronized void recordFailure(final CallTracker callTracker) {
        if (callTracker != null && callTracker.isCallActive() && callTracker.markDone()) {
            CallStats.totals.record(callTracker, false, System.currentTimeMillis());
        }
    }
    
    // Copies the totals and adds the calls that are still running, without changing the totals.
    public static synchronized CallStatsSnapshot snapshot(final Collection collection, final Map map) {
        final StatsAccumulator totals = CallStats.totals;
        final StatsAccumulator copy = new StatsAccumulator();
        copy.stoppedCount = totals.stoppedCount;
        copy.failedCount = totals.failedCount;
        copy.timedOutCount = totals.timedOutCount;
        copy.codeCounts.putAll(totals.codeCounts);
        copy.calls = totals.calls;
        copy.answered = totals.answered;
        copy.durations.addAll(totals.durations);
        copy.statusCounts.putAll(totals.statusCounts);
        copy.measured = totals.measured;
        copy.lengthSum = totals.lengthSum;
        copy.expectedSum = totals.expectedSum;
        copy.lostSum = totals.lostSum;
        copy.jitterSum = totals.jitterSum;
        copy.maxJitter = totals.maxJitter;
        copy.mosSum = totals.mosSum;
        copy.minMos = totals.minMos;
        // Counts from the map are merged only into the copy. For example, if the totals hold code
        // 200 five times and the map holds it twice, the snapshot shows 7 while the totals keep 5.
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            copy.codeCounts.merge((Integer) entry.getKey(), (Integer) entry.getValue(), (BiFunction<Integer, Integer, Integer>)Integer::sum);
        }
        final List<CallFlow> list = new ArrayList<>();
        final long currentTimeMillis = System.currentTimeMillis();
        // Active calls are recorded in the copy as failures ending now. The callFlow of every
        // non-null tracker is listed, whether the call is active or not.
        for (final CallTracker callTracker : (Collection<CallTracker>) collection) {
            if (callTracker != null && callTracker.isCallActive()) {
                copy.record(callTracker, false, currentTimeMillis);
            }
            if (callTracker != null) {
                list.add(callTracker.callFlow);
            }
        }
        return new CallStatsSnapshot(copy, list);
    }
    
    public static synchronized void addSample(final long sample) {
        if (sample >= 0L) {
            CallStats.samples.add(sample);
        }
    }
    
    public static synchronized int sampleCount() {
        return CallStats.samples.size();
    }
    
    public static synchronized long percentile(final double percent) {
        if (CallStats.samples.isEmpty()) {
            return -1L;
        }
        final List list;
        Collections.sort(list = new ArrayList(CallStats.samples));
        int index;
        // Nearest-rank percentile computed on a sorted copy, so the stored order never changes.
        // For example, with 10 samples p95 gives ceil(9.5) - 1 = 9, the largest sample, and p50
        // gives index 4, the fifth smallest. p0 gives -1, which is clamped to 0.
        if ((index = (int)Math.ceil(percent / 100.0 * list.size()) - 1) < 0) {
            index = 0;
        }
        if (index >= list.size()) {
            index = list.size() - 1;
        }
        return (Long)list.get(index);
    }
    
    public static synchronized long minSample() {
        return CallStats.samples.isEmpty() ? -1L : ((long)Collections.min((Collection<? extends Long>)CallStats.samples));
    }
    
    public static synchronized long maxSample() {
        return CallStats.samples.isEmpty() ? -1L : ((long)Collections.max((Collection<? extends Long>)CallStats.samples));
    }
    
    public static synchronized long meanSample() {
        if (CallStats.samples.isEmpty()) {
            return -1L;
        }
        long sum = 0L;
        final Iterator<Long> iterator = CallStats.samples.iterator();
        while (iterator.hasNext()) {
            sum += iterator.next();
        }
        // Integer division truncates, so samples 10 and 15 give a mean of 12.
        return sum / CallStats.samples.size();
    }
}
