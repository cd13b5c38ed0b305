/*
 * Runnable that checkAllCallsDone queues with invokeLater, so the scenario screen's buttons switch to the
 * stopped state on the event thread.
 */
package unnamed;

/**
 * Switches the buttons of the scenario screen to the stopped state once the run has finished.
 */
final class EnableStartButton implements Runnable {

    private ScenarioScreen owner;

EnableStartButton(ScenarioScreen owner) {
    this.owner = owner;
}

@Override
public final void run() {
    owner.setStoppedState();
}

}
