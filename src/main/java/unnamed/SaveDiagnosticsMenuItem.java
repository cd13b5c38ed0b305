/*
 * Menu action that gathers the user's choices for a diagnostics zip and starts the write. It first
 * asks whether to include the values file and then asks for a save location; cancelling either
 * step ends without writing. The chosen file, the checkbox and the current run's counters go into
 * DiagnosticsOptions for SaveDiagnosticsWorker.
 */
package unnamed;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import net.miginfocom.swing.MigLayout;

/** Menu entry that asks for a target file and writes the diagnostics bundle there. */
public final class SaveDiagnosticsMenuItem extends JMenuItem {

    public SaveDiagnosticsMenuItem(final MainFrame mainFrame) {
        super("Save Diagnostics...");
        setToolTipText("One zip with the settings, the scenario, the logs, the reports and the "
            + "call flows, to send with a support question");
        addActionListener(ev -> {
            JPanel panel = new JPanel(new MigLayout(
                "insets 0, wrap 1", "[400]"));
            panel.add(new JLabel(
                "<html><body style='width:400px'>The bundle has the settings, the scenario, the program "
                    + "log, the newest SIP "
                    + "logs and reports, and the call flows and SIP/SDP checks of the last run. "
                    + "Passwords, the serial number and the digest responses are replaced with ***."
                    + "</html>"), "growx");
            JCheckBox values = new JCheckBox("Add the values file (it can have passwords of many users)");
            panel.add(values, "gaptop 8");
            int ok = JOptionPane.showConfirmDialog(mainFrame, panel, "Save Diagnostics",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) {
                return;
            }
            // Starts in the working directory with a suggested name from DiagnosticsBundle.
            final JFileChooser fc = new JFileChooser(new File("."));
            fc.setDialogTitle("Save the diagnostics bundle");
            fc.setFileFilter(new FileNameExtensionFilter("Zip (*.zip)", "zip"));
            fc.setSelectedFile(new File(DiagnosticsBundle.diagnosticsFileName()));
            if (fc.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File target = fc.getSelectedFile();
            // The check ignores case, so report.ZIP is kept as it is and report becomes
            // report.zip.
            if (!target.getName().toLowerCase().endsWith(".zip")) {
                target = new File(target.getPath() + ".zip");
            }
            DiagnosticsOptions options = new DiagnosticsOptions();
            options.includeValues = values.isSelected();
            if (mainFrame instanceof MainFrame) {
                MainFrame mf = (MainFrame) mainFrame;
                // runScreen is null when no run window is open, which leaves runCounters null.
                ScenarioScreen active = mf.mainPanel.programPanel.runScreen;
                options.runCounters = (active == null ? null : active.callStats);
            }
            // The worker writes the bundle so the menu action returns at once; the result comes
            // back through its done method.
            new SaveDiagnosticsWorker(target, options, mainFrame).execute();
        });
    }
}
