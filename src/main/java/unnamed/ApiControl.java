/*
 * Connects the API's TestRunner calls to the run controller: the current call table and generator,
 * a stop request, a run request and the end of the service. reset() sets ending before it stops
 * the run and offers STOP_SIGNAL, so the woken service loop sees it.
 */
package unnamed;

/**
 * Gives the API ({@link ApiServer}) access to the run controller.
 */
final class ApiControl implements TestRunner {

    private RunController cli;

    ApiControl(RunController cli) {
        this.cli=cli;
    }

    @Override
    public final CallDatabase getSession() {
        return cli.callDatabase;
    }

    @Override
    public final CallGenerator getSummary() {
        return cli.listener;
    }

    @Override
    public final void stop() {
        cli.requestStop();
    }

    @Override
    public final String runCommand(String[] args) {
        return cli.startRunFromApi(args);
    }

    @Override
    public final void reset() {
        // ends the service: a run that is going on is stopped and the service loop is woken
        cli.ending=true;
        cli.requestStop();
        cli.commands.offer(RunController.STOP_SIGNAL);
    }
}
