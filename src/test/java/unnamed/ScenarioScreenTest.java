/*
 * Tests of the run window (ScenarioScreen) under a display, started behind the licence gate
 * through startThreads as the Run button does after its licence check: two client scenario files
 * run in turn against a server scenario on loopback (a console run in a second JVM, started by
 * ConsoleRunTest's Harness), the table's counts, the report and entry log of each run, a new run
 * and Stop, Report... with its filters and overwrite question, the call-flow dialog, Close, and the
 * licence refusal at Run and at Start.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioScreenTest {

    @TempDir
    Path dir;

    // The server answers each OPTIONS with a 180 the client does not expect, then the 200 it does,
    // whose Content-Length the SIP/SDP checks find wrong.
    static final String server = "<----------\r\nOPTIONS sip:[local_ip]:[local_port] SIP/2.0\r\n\r\n"
            + "---------->\r\nSIP/2.0 180 Ringing\r\n[last_Via:]\r\n[last_From:]\r\n[last_To:];tag=s[call_number]\r\n[last_Call-ID:]\r\n[last_CSeq:]\r\nContent-Length: 0\r\n\r\n"
            + "---------->\r\nSIP/2.0 200 OK\r\n[last_Via:]\r\n[last_From:]\r\n[last_To:];tag=s[call_number]\r\n[last_Call-ID:]\r\n[last_CSeq:]\r\nContent-Length: 5\r\n\r\n";
    static final String client = "---------->\r\nOPTIONS sip:[remote_ip]:[remote_port] SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\n"
            + "From: <sip:tester@[local_ip]>;tag=c[call_number]\r\nTo: <sip:[remote_ip]>\r\nCall-ID: [call_number]-%s@[local_ip]\r\n"
            + "CSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n<----------\r\nSIP/2.0 200 OK\r\n\r\n";

    static void await(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int count(String folder, String prefix) {
        String[] names = new File(folder).list((d, name) -> name.startsWith(prefix));
        return names == null ? 0 : names.length;
    }

    /** Report...: picks the filter, answers the overwrite question if one comes, returns the closing message. */
    String saveReport(ScenarioScreen screen, String filter, int answer) throws Exception {
        SwingUtilities.invokeLater(find(screen.getContentPane(), ReportButton.class, null)::doClick);
        JFileChooser chooser = ScenarioEditorTest.waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setCurrentDirectory(dir.toFile());
            for (javax.swing.filechooser.FileFilter f : chooser.getChoosableFileFilters()) {
                if (f.getDescription().startsWith(filter)) {
                    chooser.setFileFilter(f);
                }
            }
        });
        // the renaming to the filter's extension comes in a later event
        SwingUtilities.invokeAndWait(() -> { });
        // the chooser's own Save button: the typed name in the shown folder
        SwingUtilities.invokeAndWait(() -> ((javax.swing.plaf.basic.BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction()
                .actionPerformed(new ActionEvent(chooser, 0, "approve")));
        JOptionPane pane = ScenarioEditorTest.waitFor(JOptionPane.class);
        String message = String.valueOf(pane.getMessage());
        if (message.endsWith("Replace it?")) {
            SwingUtilities.invokeAndWait(() -> {
                pane.setValue(answer);
                SwingUtilities.getWindowAncestor(pane).dispose();
            });
            if (answer != JOptionPane.OK_OPTION) {
                return message;
            }
            JOptionPane done = ScenarioEditorTest.waitFor(JOptionPane.class);
            message = message + "\n" + done.getMessage();
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(done).dispose());
            return message;
        }
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return message;
    }

    @Test
    void runsTwoClientScenariosAgainstALoopbackServerFromTheWindow() throws Exception {
        int serverPort = ConsoleRunTest.freePort(), clientPort = ConsoleRunTest.freePort();
        Files.writeString(dir.resolve("server.txt"), server);
        Files.writeString(dir.resolve("a.txt"), String.format(client, "a"));
        Files.writeString(dir.resolve("b.txt"), String.format(client, "b"));
        Process uas = ConsoleRunTest.start(dir, "-lip", "127.0.0.1", "-lp", "" + serverPort,
                "-lrtp", "" + (ConsoleRunTest.freePort() & ~1), "-fs", "server.txt", "-tc", "1000", "-to", "60", "-np", "server");
        try {
            ScenarioEditorTest.open();
            ScenarioPanel panel = ScenarioEditorTest.panel;
            Settings s = Settings.getInstance();
            s.localAddress = s.remoteAddress = InetAddress.getLoopbackAddress();
            s.localPort = clientPort;
            s.remoteHost = "127.0.0.1";
            s.remotePort = serverPort;
            s.clientMode = true;
            s.autoSaveReports = true;
            s.scenarioLogging = true;
            // The licence refusal at Run: a warning, and no run window.
            SwingUtilities.invokeLater(panel.callPanel.runButton::doClick);
            JOptionPane refusal = ScenarioEditorTest.waitFor(JOptionPane.class);
            SwingUtilities.invokeAndWait(find(refusal, JButton.class, "Close")::doClick);
            assertNull(panel.runScreen);

            // Two files opened at once: the first is shown, the second runs after it.
            SwingUtilities.invokeLater(panel::openScenario);
            JFileChooser open = ScenarioEditorTest.waitFor(JFileChooser.class);
            SwingUtilities.invokeAndWait(() -> {
                open.setSelectedFiles(new File[] { dir.resolve("a.txt").toFile(), dir.resolve("b.txt").toFile() });
                open.approveSelection();
            });
            Thread.sleep(300);
            ScenarioEditorTest.settle();
            assertEquals(2, EntryRegistry.countEntries());
            SwingUtilities.invokeAndWait(() -> {
                panel.callPanel.totalCallsField.setText("3");
                panel.callPanel.callsPerSecField.setText("10");
                panel.callPanel.maxConcurrentField.setText("2");
                panel.saveTotalCalls();
                panel.saveMaxConcurrent();
                panel.saveCallsPerSec();
            });
            Thread.sleep(1500);
            int reports = count("Reports", "a_"), logs = count("Logs", "b.txt_");

            // What the Run button does past the licence check.
            ScenarioScreen[] run = new ScenarioScreen[1];
            SwingUtilities.invokeAndWait(() -> {
                panel.mainFrame.openTransport();
                SipVariableRegistry.refreshAll();
                panel.runScreen = run[0] = new ScenarioScreen(panel);
                run[0].startThreads();
                run[0].setVisible(true);
            });
            ScenarioScreen screen = run[0];
            JTable table = ScenarioEditorTest.find(screen.getContentPane(), JTable.class);
            JButton start = find(screen.getContentPane(), JButton.class, "Start");
            await(() -> screen.getTitle().endsWith("b.txt") && start.isEnabled(), "both files run");
            Thread.sleep(600);
            // Row per entry: the three OPTIONS sent and their 200s, the 180s counted as unexpected.
            assertEquals(3, table.getValueAt(0, 1));
            assertEquals(3, table.getValueAt(1, 1));
            assertEquals(3, table.getValueAt(1, 2));
            assertTrue(String.valueOf(table.getValueAt(1, 3)).contains("180"), String.valueOf(table.getValueAt(1, 3)));
            assertEquals(reports + 1, count("Reports", "a_"));
            assertTrue(count("Reports", "b_") > 0);
            assertEquals(logs + 1, count("Logs", "b.txt_"));
            assertTrue(screen.callsPerSecLabel.isVisible() && screen.callsPerSecLabel.getText().startsWith("calls/sec: "));
            String tip = find(screen.getContentPane(), ReportButton.class, null)
                    .getToolTipText(new MouseEvent(screen, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false));
            assertTrue(tip.startsWith("<html><b>Save the run report (HTML, CSV or JUnit XML)</b><br>Calls: ") && tip.contains("Checks: 3 problems"), tip);

            // Call Flow: the calls of the last run, the diagram of the newest, a click and the down key show a message.
            SwingUtilities.invokeAndWait(find(screen.getContentPane(), JButton.class, "Call Flow")::doClick);
            CallFlowDialog flow = (CallFlowDialog) screen.getOwnedWindows()[screen.getOwnedWindows().length - 1];
            JComboBox<?> calls = find(flow.getContentPane(), JComboBox.class, null);
            SequenceDiagram diagram = find(flow.getContentPane(), SequenceDiagram.class, null);
            JTextArea text = find(flow.getContentPane(), JTextArea.class, null);
            await(() -> calls.getItemCount() == 3, "the three calls of the last run listed");
            assertTrue(calls.getSelectedItem().toString().startsWith("Ended: "), calls.getSelectedItem().toString());
            assertEquals(3, diagram.messages.size());
            SwingUtilities.invokeAndWait(() -> {
                for (java.awt.event.MouseListener l : diagram.getMouseListeners()) {
                    l.mousePressed(new MouseEvent(diagram, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 44, 1, false));
                }
            });
            assertTrue(text.getText().startsWith("OPTIONS sip:127.0.0.1:" + serverPort), text.getText());
            SwingUtilities.invokeAndWait(() -> diagram.getActionMap().get(diagram.getInputMap().get(
                    javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0))).actionPerformed(new ActionEvent(diagram, 0, "down")));
            assertTrue(text.getText().startsWith("SIP/2.0 180 Ringing"), text.getText());
            // The checks tab: one row a kind of problem, its first message below.
            SwingUtilities.invokeAndWait(find(screen.getContentPane(), JButton.class, "Checks (3)")::doClick);
            assertEquals(1, flow.tabs.getSelectedIndex());
            assertEquals("SIP/SDP checks (3)", flow.tabs.getTitleAt(1));
            JTable checks = find((Container) flow.tabs.getComponentAt(1), JTable.class, null);
            assertEquals(1, checks.getRowCount());
            SwingUtilities.invokeAndWait(() -> checks.setRowSelectionInterval(0, 0));
            JTextArea detail = find((Container) ((javax.swing.JSplitPane) ((Container) flow.tabs.getComponentAt(1)).getComponent(1)).getBottomComponent(), JTextArea.class, null);
            assertTrue(detail.getText().startsWith("First one, Call-ID "), detail.getText());
            SwingUtilities.invokeAndWait(flow::dispose);

            // Report...: the type follows the chosen filter; an existing file is replaced only on OK.
            assertTrue(saveReport(screen, "CSV", 0).startsWith("CSV report written to\n" + dir.resolve("b_report.csv")));
            assertTrue(Files.readString(dir.resolve("b_report.csv")).contains("b.txt"));
            assertTrue(saveReport(screen, "JUnit", 0).startsWith("JUnit XML report written to"));
            assertTrue(Files.readString(dir.resolve("b_report.xml")).contains("<testsuite"));
            assertTrue(saveReport(screen, "HTML", 0).startsWith("HTML report written to"));
            Files.writeString(dir.resolve("b_report.html"), "old");
            assertEquals("b_report.html exists. Replace it?", saveReport(screen, "HTML", JOptionPane.CANCEL_OPTION));
            assertEquals("old", Files.readString(dir.resolve("b_report.html")));
            assertTrue(saveReport(screen, "HTML", JOptionPane.OK_OPTION).endsWith("b_report.html"));
            assertTrue(Files.readString(dir.resolve("b_report.html")).contains("<html"));

            // Start: the licence refuses it.
            SwingUtilities.invokeLater(start::doClick);
            refusal = ScenarioEditorTest.waitFor(JOptionPane.class);
            assertEquals("The program is not registered.", find(refusal, JTextArea.class, null) == null
                    ? null : find(refusal, JTextArea.class, null).getText());
            SwingUtilities.invokeAndWait(find(refusal, JButton.class, "Close")::doClick);
            assertTrue(start.isEnabled());

            // A new run of the same scenario, as the next file is started, then Stop while calls go on.
            s.totalCalls = 1000;
            s.callsPerSecond = 20;
            SwingUtilities.invokeAndWait(screen::resetScreen);
            await(() -> (Integer) table.getValueAt(1, 1) >= 5, "the new run counts");
            reports = count("Reports", "b_");
            logs = count("Logs", "b.txt_");
            Thread.sleep(1000);
            SwingUtilities.invokeAndWait(find(screen.getContentPane(), JButton.class, "Stop")::doClick);
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(start.isEnabled());
            assertTrue(screen.callsPerSecLabel.isVisible(), "the measured rate");
            double rate = Double.parseDouble(screen.callsPerSecLabel.getText().substring("calls/sec: ".length()));
            assertTrue(rate > 10 && rate < 30, "" + rate);
            assertEquals(reports + 1, count("Reports", "b_"));
            assertEquals(logs + 1, count("Logs", "b.txt_"));

            // Close: the editor goes back to the first file.
            SwingUtilities.invokeAndWait(find(screen.getContentPane(), JButton.class, "Close")::doClick);
            ScenarioEditorTest.settle();
            assertNull(panel.runScreen);
            assertFalse(screen.isDisplayable());
            assertEquals(dir.resolve("a.txt").toString(), s.scenarioPath);
            assertTrue(EntryRegistry.getEntry(0).getText().contains("-a@"));
        } finally {
            uas.destroy();
        }
    }
}
