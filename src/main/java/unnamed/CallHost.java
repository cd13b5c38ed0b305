package unnamed;

/**
 * The run that calls belong to: the console run (RunController) or the GUI's run window
 * (ScenarioScreen). Scenario entries, transports and the control API reach the run's calls,
 * threads and RTP senders through it; Settings.handler holds the current one.
 */
public interface CallHost
{
}
