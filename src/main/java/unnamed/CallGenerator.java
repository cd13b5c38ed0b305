/*
 * The thread that starts the calls of a client run: callsPerSecond calls a second (capped by the
 * edition), while fewer calls than the concurrent limit (CallDatabase.getCallLimit) are active,
 * until totalCalls have started. Each call runs its first entries on this thread. The control API
 * hands a new rate over through pendingRate under rateLock. Nothing is started in server mode.
 */
package unnamed;

public final class CallGenerator extends Thread {

    public final Object rateLock = new Object();
    /** A new rate from the control API; negative when there is none. */
    public double pendingRate = -1;

    private final CallHost host;
    private volatile boolean stopRequested;
    private volatile boolean running;
    private volatile double rate;
    private volatile long firstCallNanos, lastCallNanos;
    private volatile int callsStarted;

    public CallGenerator(CallHost host) {
        super("CallGenerator");
        this.host = host;
        this.rate = EditionInfo.capCallsPerSecond(Settings.getInstance().callsPerSecond);
        setDaemon(true);
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    public boolean isRunning() {
        return running;
    }

    public double getRate() {
        return rate;
    }

    /** Calls a second from the first call started to the last one; -1 before two calls. */
    public double measuredRate() {
        long elapsed = lastCallNanos - firstCallNanos;
        return callsStarted < 2 || elapsed <= 0 ? -1 : (callsStarted - 1) * 1e9 / elapsed;
    }

    @Override
    public void run() {
        if (!Settings.getInstance().clientMode) {
            return;
        }
        running = true;
        CallDatabase calls = host.getCallTable();
        // The calls due so far are counted from periodStart at the rate of the period
        long periodStart = System.nanoTime();
        int periodCalls = 0;
        try {
            while (!stopRequested && !calls.isLimitReached() && !FieldValues.isUsedUp()) {
                synchronized (rateLock) {
                    if (pendingRate >= 0) {
                        rate = pendingRate;
                        pendingRate = -1;
                        periodStart = System.nanoTime();
                        periodCalls = 0;
                    }
                }
                long now = System.nanoTime();
                long due = rate <= 0 ? Long.MAX_VALUE : periodStart + (long) (periodCalls * 1e9 / rate);
                if (now < due || calls.activeCount.get() >= CallDatabase.getCallLimit()) {
                    Thread.sleep(Math.max(1, Math.min(20, (due - now) / 1000000)));
                    continue;
                }
                periodCalls++;
                CallSession call = new CallSession(host);
                if (callsStarted++ == 0) {
                    firstCallNanos = now;
                }
                lastCallNanos = now;
                calls.addCall(call, call.callId, true);
                call.start();
            }
        } catch (InterruptedException e) {
            // asked to stop
        }
        running = false;
        if (!stopRequested) {
            // -fvo: the last row's call was the last one, so the run ends once it is done
            calls.limitEnforced = FieldValues.isUsedUp();
            host.onAllCallsStarted();
            host.checkAllCallsDone();
        }
    }
}
