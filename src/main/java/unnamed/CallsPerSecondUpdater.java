/*
 * Runnable that shows a measured call rate in the scenario screen's label on the event thread and
 * grows the dialog to fit it.
 */
package unnamed;

import java.util.Locale;

/**
 * Update the call rate label and re-fit the window to the newly visible text
 */
final class CallsPerSecondUpdater implements Runnable {

    private double rate;

    private ScenarioScreen owner;

CallsPerSecondUpdater(ScenarioScreen owner, double rate) {
    this.rate = rate;
    this.owner = owner;
}

@Override
public final void run() {
    // Locale.ROOT keeps a dot as the decimal separator, so a rate of 12.5 shows as "calls/sec:
    // 12.50".
    owner.callsPerSecLabel.setText(String.format(Locale.ROOT, "calls/sec: %.2f", rate));
    owner.callsPerSecLabel.setVisible(true);
    owner.fitToContent();
}

}
