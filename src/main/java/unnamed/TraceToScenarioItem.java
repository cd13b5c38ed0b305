/*
 * Each click builds a fresh TraceToScenarioDialog for the main window and shows it; nothing is
 * kept between clicks.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class TraceToScenarioItem extends JMenuItem {

    public TraceToScenarioItem(MainFrame mainWindow) {
        super();
        setText("Trace to Scenario...");
        setToolTipText("Make a scenario and RTP pcap files from a Wireshark capture (pcap or pcapng)");

        addActionListener(ev -> new TraceToScenarioDialog(mainWindow).setVisible(true));
    }
}
