/*
 * The thread that looks after the running calls every few milliseconds: it sends the ;retrans
 * messages again on the RFC 3261 timers (T1, T2 from the settings), times out calls whose
 * request got no answer, runs again the entries that wait for RTP or video, and asks the host
 * whether the run is done.
 */
package unnamed;

import java.util.Iterator;

public final class CallMaintainer extends Thread {

    public volatile boolean stopRequested;

    private final CallHost host;

    public CallMaintainer(CallHost host) {
        super("CallMaintainer");
        this.host = host;
        setDaemon(true);
    }

    @Override
    public void run() {
        long lastCheck = 0;
        while (!stopRequested) {
            long now = System.currentTimeMillis();
            for (Iterator calls = host.getCallTable().values().iterator(); calls.hasNext() && !stopRequested;) {
                CallSession call = (CallSession) calls.next();
                call.checkTimers(now);
                call.poll();
            }
            if (now - lastCheck >= 1000) {
                lastCheck = now;
                if (host.checkAllCallsDone()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // the flag decides
            }
        }
    }
}
