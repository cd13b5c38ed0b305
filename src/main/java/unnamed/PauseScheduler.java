/*
 * The thread that ends the pauses of the calls: cmd_Pause hands a call and its deadline to
 * schedulePause, and once the deadline has passed the call's pause is cleared and the call moves
 * on to its next entry.
 */
package unnamed;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public final class PauseScheduler extends Thread {

    // Shared by the run's calls; a new scheduler clears what an earlier run left.
    private static final DelayQueue pauses = new DelayQueue();

    private volatile boolean stopRequested;

    public PauseScheduler(CallHost host) {
        super("PauseScheduler");
        setDaemon(true);
        pauses.clear();
    }

    public static void schedulePause(CallSession call, long deadlineNanos) {
        pauses.put(new Pause(call, deadlineNanos));
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!stopRequested) {
            Pause pause;
            try {
                pause = (Pause) pauses.take();
            } catch (InterruptedException e) {
                continue;
            }
            CallSession call = pause.call;
            synchronized (call) {
                // A call that ended or was moved meanwhile is left alone.
                if (call.isEnded() || !call.pauseScheduled || call.pauseDeadlineNanos != pause.deadlineNanos) {
                    continue;
                }
                call.pauseScheduled = false;
                call.advance();
            }
        }
    }

    private static final class Pause implements Delayed {
        final CallSession call;
        final long deadlineNanos;

        Pause(CallSession call, long deadlineNanos) {
            this.call = call;
            this.deadlineNanos = deadlineNanos;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(deadlineNanos, ((Pause) other).deadlineNanos);
        }
    }
}
