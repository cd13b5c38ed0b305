/*
 * Daemon thread that samples one socket manager's UDP drops through UdpDropMonitor every 5 s until
 * running is cleared or the thread is interrupted.
 */
package unnamed;

/**
 * Samples the UDP drops of one socket manager every 5 s until stopped.
 */
final class DropSampler extends Thread {

    final SocketManager source;

    DropSampler(final SocketManager source) {
        this.source = source;
        setName("UDP-Drops");
        setDaemon(true);
    }

    /**
     * Volatile, so a flag cleared by startSampler or stopSampler on another thread is seen by the
     * loop.
     */
    volatile boolean running = true;

    @Override
    public final void run() {
        while (running) {
            UdpDropMonitor.sampleDrops(source);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
