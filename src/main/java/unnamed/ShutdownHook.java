/*
 * Runs when the JVM shuts down, for example on Ctrl-C. It sets interruptedBySignal before
 * interrupting the controller thread, so the waiting run or the service loop sees the signal, then
 * gives the controller at most 10 seconds to finish.
 */
package unnamed;

/**
 * The termination hook that the signal handler (Ctrl-C) runs.
 * <p>
 * It flags that a signal ended the run, stops the wait of
 * {@link RunController#runScenario()} and then waits for the run to end.
 */
final class ShutdownHook extends Thread {

    private RunController cli;

    ShutdownHook(RunController cli,String name) {
        super(name);
        this.cli=cli;
    }

    @Override
    public final void run() {
        cli.interruptedBySignal=true;
        cli.interrupt();
        try {
            cli.join(10000); // give the run the time to end
            // System.exit() must not be called here: the JVM is already shutting down
        } catch (InterruptedException ex) {
            //do nothing
        }

    }
}
