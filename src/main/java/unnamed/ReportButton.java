/*
 * Report button whose tooltip is rebuilt on each hover from a summary of the screen's current
 * stats.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class ReportButton extends JButton {

ReportButton(ScenarioScreen owner, String label) {
	super (label);
    this.owner = owner;
}
    private ScenarioScreen owner;

@Override
public final String getToolTipText(MouseEvent event) {
    // Swing calls this only because the earlier setToolTipText registered the button with the
    // tooltip manager.
    return ReportWriter.summaryHtml("Save the run report (HTML, CSV or JUnit XML)", ReportWriter.summarize(owner.callStats));
}
}
