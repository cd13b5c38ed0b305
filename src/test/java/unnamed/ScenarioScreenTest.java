/*
 * Tests of the run window (ScenarioScreen) under a display, started behind the licence gate
 * through startThreads as the Run button does after the licence check: a row per entry, counts
 * copied by the timer, Stop with the entry log, and a saved report of the chosen type. With the
 * engine and network in place this runs a client scenario against a server scenario on loopback.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioScreenTest {

    @TempDir
    File dir;

    @Test
    void runWindowCountsEntriesStopsWithTheLogAndSavesAReport() throws Exception {
        ScenarioEditorTest.open();
        ScenarioPanel panel = ScenarioEditorTest.panel;
        Settings.getInstance().localAddress = java.net.InetAddress.getLoopbackAddress();
        SwingUtilities.invokeAndWait(panel.mainFrame::openTransport);
        int entries = EntryRegistry.countEntries();
        assertTrue(entries > 0);
        ScenarioScreen[] screen = new ScenarioScreen[1];
        SwingUtilities.invokeAndWait(() -> {
            panel.toolbarButton = screen[0] = new ScenarioScreen(panel);
            screen[0].startThreads();
            screen[0].setVisible(true);
        });
        assertSame(screen[0], Settings.getInstance().handler);
        JTable table = ScenarioEditorTest.find(screen[0].getContentPane(), JTable.class);
        assertEquals(entries, table.getRowCount());
        ScenarioEntry first = EntryRegistry.getEntry(0);
        first.executionCount.set(3);
        first.attemptCount.set(1);
        screen[0].recordUnexpected(first);
        Thread.sleep(600);
        assertEquals(3, table.getValueAt(0, 1));
        assertEquals(1, table.getValueAt(0, 2));

        // Stop: the measured rate is shown and the entry log is written once.
        Settings.getInstance().scenarioLogging = true;
        Settings.getInstance().autoSaveReports = false;
        File logs = new File("Logs");
        int before = logs.isDirectory() ? logs.list().length : 0;
        SwingUtilities.invokeAndWait(screen[0]::stopRun);
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(before + 1, logs.list().length);
        assertTrue(screen[0].callsPerSecLabel.isVisible());

        // Report...: the CSV filter gives a .csv file, written by the CSV writer.
        File target = new File(dir, "run");
        SwingUtilities.invokeLater(() -> ScenarioEditorTest.find(screen[0].getContentPane(), ReportButton.class).doClick());
        JFileChooser chooser = ScenarioEditorTest.waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            for (javax.swing.filechooser.FileFilter f : chooser.getChoosableFileFilters()) {
                if (f.getDescription().startsWith("CSV")) {
                    chooser.setFileFilter(f);
                }
            }
        });
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(target);
            chooser.approveSelection();
        });
        JOptionPane done = ScenarioEditorTest.waitFor(JOptionPane.class);
        assertTrue(String.valueOf(done.getMessage()).startsWith("CSV report written to"), String.valueOf(done.getMessage()));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(done).dispose());
        assertTrue(new File(target.getPath() + ".csv").isFile());
        assertFalse(Files.readString(new File(target.getPath() + ".csv").toPath()).isEmpty());

        SwingUtilities.invokeAndWait(screen[0]::closeScenario);
        assertNull(panel.toolbarButton);
    }
}
