/*
 * Tests of the scenario editor (ScenarioPanel and its tabs) under a display: opening the default
 * scenarios, adding an entry from each tab, the error dialogs of bad input, save and reopen,
 * editing the text and deleting and moving entries.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScenarioEditorTest {

    static MainFrame frame;
    static ScenarioPanel panel;

    @TempDir
    static File dir;

    @BeforeAll
    static void open() throws Exception {
        Settings.getInstance().guiMode = true;
        Settings.getInstance().scenarioPath = "scenarios/Reg_auth_call_client.txt";
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            panel = frame.mainPanel.programPanel;
        });
        settle();
    }

    /** Waits for the background parse and the event queue. */
    static void settle() throws Exception {
        if (panel.loadTask != null) {
            panel.loadTask.get();
        }
        // SwingWorker hands done() to the event thread through a short timer.
        for (int i = 0; i < 30 && tree().size() != EntryRegistry.countEntries(); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    static List<String> tree() {
        TreeModel m = panel.messageTree.getModel();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < m.getChildCount(m.getRoot()); i++) {
            rows.add(m.getChild(m.getRoot(), i).toString());
        }
        return rows;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static ActionPanel tab(int index) {
        JTabbedPane tabs = find(panel, JTabbedPane.class);
        tabs.setSelectedIndex(index);
        return (ActionPanel) ((JScrollPane) tabs.getComponentAt(index)).getViewport().getView();
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds through the add button's path and returns the text of the error dialog, or null. */
    static String add() throws Exception {
        SwingUtilities.invokeLater(panel::addEntry);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find(((JDialog) w).getContentPane(), JOptionPane.class);
                    String text = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(w::dispose);
                    return text;
                }
            }
        }
        SwingUtilities.invokeAndWait(() -> { });
        return null;
    }

    static void select(Object owner, String radio) throws Exception {
        JRadioButton r = (JRadioButton) field(owner, radio);
        SwingUtilities.invokeAndWait(r::doClick);
    }

    static void text(Object owner, String name, String value) throws Exception {
        ((JTextField) field(owner, name)).setText(value);
    }

    static void clear() throws Exception {
        SwingUtilities.invokeAndWait(() -> panel.messageTree.clearSelection());
    }

    @Test
    @Order(1)
    void opensTheLastScenarioAndTheDefaultForTheMode() throws Exception {
        assertEquals(12, tree().size());
        assertTrue(EntryRegistry.getEntry(0).getText().contains("REGISTER sip:"));
        assertEquals("---- Pause[ms]=2000", tree().get(9));
        assertTrue(frame.getTitle().endsWith(" - Reg_auth_call_client.txt"), frame.getTitle());
        // The default scenario is loaded only into an empty editor.
        SwingUtilities.invokeAndWait(panel::loadDefaultScenario);
        assertEquals(12, tree().size());
        SwingUtilities.invokeAndWait(() -> {
            EntryRegistry.rebuildEntries(panel.messageTree);
            Settings.getInstance().clientMode = false;
            panel.loadDefaultScenario();
        });
        settle();
        assertEquals(13, tree().size());
        assertEquals("./scenarios/Reg_subscribe_call_server.txt", Settings.getInstance().scenarioPath);
        assertTrue(frame.getTitle().endsWith(" - Reg_subscribe_call_server.txt"));
    }

    @Test
    void addsOneEntryFromEachTabAndSavesAndReopensThem() throws Exception {
        SwingUtilities.invokeAndWait(() -> EntryRegistry.rebuildEntries(panel.messageTree));
        SipSettingsPanel sip = (SipSettingsPanel) tab(0);
        sip.messageTypeCombo.getEditor().setItem("OPTIONS");
        clear();
        assertNull(add());
        RtpSettingsPanel rtp = (RtpSettingsPanel) tab(1);
        select(rtp, "dialDigitsRadio");
        text(rtp, "digitsField", "12#");
        clear();
        assertNull(add());
        ConditionPanel condition = (ConditionPanel) tab(2);
        SwingUtilities.invokeAndWait(condition.labelRadio::doClick);
        condition.labelNameField.setText("again");
        clear();
        assertNull(add());
        CommandPanel command = (CommandPanel) tab(3);
        select(command, "pauseRadio");
        text(command, "pauseField", "500");
        clear();
        assertNull(add());
        VariableScenarioPanel variables = (VariableScenarioPanel) tab(4);
        select(variables, "randRadio");
        clear();
        assertNull(add());
        settle();
        assertEquals(5, tree().size(), tree().toString());
        assertTrue(EntryRegistry.getEntry(0).getText().contains("OPTIONS sip:"), EntryRegistry.getEntry(0).getText());
        assertEquals(List.of(DialDigitsCommand.class, LabelStatement.class, PauseCommand.class, RandomVariableCommand.class),
                List.of(EntryRegistry.getEntry(1).getClass(), EntryRegistry.getEntry(2).getClass(),
                        EntryRegistry.getEntry(3).getClass(), EntryRegistry.getEntry(4).getClass()));
        assertTrue(frame.getTitle().endsWith("*"));
        List<String> before = tree();

        // Save as: the '*' goes, the file holds every entry, and opening it gives the same tree.
        File file = new File(dir, "five.txt");
        Files.writeString(file.toPath(), "old");
        SwingUtilities.invokeLater(panel::saveScenarioAs);
        JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        JOptionPane overwrite = waitFor(JOptionPane.class);
        assertEquals("Do you really want to overwrite an existing scenario file?", overwrite.getMessage());
        SwingUtilities.invokeAndWait(() -> {
            overwrite.setValue("Yes");
            SwingUtilities.getWindowAncestor(overwrite).dispose();
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(frame.getTitle().endsWith("*"));
        String saved = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains("cmd_DialDigits=12#;PT=101\r\n") && saved.contains("label=again"), saved);
        assertEquals(file.getCanonicalPath().replace("\\", "/"), Settings.getInstance().scenarioPath);

        SwingUtilities.invokeAndWait(() -> EntryRegistry.rebuildEntries(panel.messageTree));
        SwingUtilities.invokeLater(panel::openScenario);
        JFileChooser open = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            open.setSelectedFiles(new File[] { file });
            open.approveSelection();
        });
        Thread.sleep(300);
        settle();
        assertEquals(before, tree());
        assertTrue(frame.getTitle().endsWith(" - five.txt"));
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    T found = find(((JDialog) w).getContentPane(), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    @Test
    void eachTabRefusesBadInputWithItsDialog() throws Exception {
        SwingUtilities.invokeAndWait(() -> EntryRegistry.rebuildEntries(panel.messageTree));
        SipSettingsPanel sip = (SipSettingsPanel) tab(0);
        sip.messageTypeCombo.getEditor().setItem("-");
        assertEquals("Please make a valid selection or type own Req/Resp", add());
        RtpSettingsPanel rtp = (RtpSettingsPanel) tab(1);
        select(rtp, "playPcapRadio");
        text(rtp, "pcapPathField", new File(dir, "missing.pcap").getPath());
        assertEquals("Choose an existing pcap or video file", add());
        ConditionPanel condition = (ConditionPanel) tab(2);
        SwingUtilities.invokeAndWait(condition.labelRadio::doClick);
        condition.labelNameField.setText("loop 1");
        assertEquals("Give the label a name without spaces or condition operator characters", add());
        CommandPanel command = (CommandPanel) tab(3);
        select(command, "pauseRadio");
        text(command, "pauseField", "-5");
        assertTrue(add().startsWith("Pause must be a non-negative number"));
        VariableScenarioPanel variables = (VariableScenarioPanel) tab(4);
        select(variables, "varRadio");
        text(variables, "exprField", "plain");
        assertEquals("You have to provide an expression with '*' or assignment with '='", add());
        settle();
        assertEquals(0, tree().size());
    }

    @Test
    void videoAndTlsTabsAddTheirEntriesAndSettingsAndRefuseBadFiles() throws Exception {
        SwingUtilities.invokeAndWait(() -> EntryRegistry.rebuildEntries(panel.messageTree));
        // Video: the wait entry from the spinners, the processing box, the large view.
        VideoScenarioPanel video = (VideoScenarioPanel) tab(5);
        ((JSpinner) field(video, "waitSpinner")).setValue(3);
        ((JSpinner) field(video, "timeoutSpinner")).setValue(20);
        clear();
        assertNull(add());
        settle();
        assertEquals(WaitVideoCommand.class, EntryRegistry.getEntry(0).getClass());
        assertTrue(EntryRegistry.getEntry(0).getText().contains("waitVideo=3;timeout=20000"), EntryRegistry.getEntry(0).getText());
        boolean videoOn = Settings.getInstance().videoOn;
        SwingUtilities.invokeAndWait(() -> find(video, JCheckBox.class).doClick());
        assertEquals(!videoOn, Settings.getInstance().videoOn);
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : ((Container) video.getComponent(1)).getComponents()) {
                JButton large = c instanceof Container ? find((Container) c, JButton.class) : null;
                if (large != null) {
                    large.doClick();
                }
            }
        });
        assertTrue(java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof VideoFrame && w.isShowing()));
        SwingUtilities.invokeAndWait(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof VideoFrame).forEach(Window::dispose));

        // TLS: shown for the TLS transports; its boxes set the checks, its Add buttons refuse missing files.
        SwingUtilities.invokeAndWait(() -> panel.setTlsTabVisible(true));
        TlsSettingsPanel tls = (TlsSettingsPanel) tab(6);
        assertEquals(7, find(panel, JTabbedPane.class).getTabCount());
        SwingUtilities.invokeAndWait(() -> {
            tls.mutualTlsCheckBox.setSelected(false);
            tls.mutualTlsCheckBox.doClick();
            tls.verifyServerNameCheckBox.setSelected(true);
            tls.verifyServerNameCheckBox.doClick();
        });
        assertTrue(Settings.getInstance().mutualTlsRequired);
        assertFalse(Settings.getInstance().verifyServerName);
        assertNull(add());
        assertEquals(1, EntryRegistry.countEntries());
        tls.privateKeyField.setText(new File(dir, "missing.pem").getPath());
        tls.certificateField.setText(new File(dir, "missing.crt").getPath());
        tls.foreignCertField.setText(new File(dir, "missing.crt").getPath());
        JButton[] adds = java.util.Arrays.stream(new String[] { "addOwnCertButton", "addForeignCertButton" }).map(n -> {
            try {
                return (JButton) field(tls, n);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).toArray(JButton[]::new);
        assertEquals("Certificate could not be added. Check that the certificate and private key are valid and match.", click(adds[0]));
        assertEquals("Select a valid and existing certificate file.", click(adds[1]));
        assertFalse(new File("security").exists());
        SwingUtilities.invokeAndWait(() -> panel.setTlsTabVisible(false));
        assertEquals(6, find(panel, JTabbedPane.class).getTabCount());
    }

    /** Clicks a button that answers with a message dialog and returns the dialog's text. */
    static String click(JButton button) throws Exception {
        SwingUtilities.invokeLater(button::doClick);
        JOptionPane pane = waitFor(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }

    @Test
    void validateScenarioMarksTheEntriesWithProblems() throws Exception {
        String options = "---------->\r\nOPTIONS sip:a@[remote_ip] SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\n"
                + "From: <sip:b@[local_ip]>;tag=1\r\nTo: <sip:a@[remote_ip]>\r\n%sCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
        SwingUtilities.invokeAndWait(() -> {
            EntryRegistry.rebuildEntries(panel.messageTree);
            panel.startParse(String.format(options, "Call-ID: 1@x\r\n") + "----------\r\ncmd_Pause=10\r\n\r\n" + String.format(options, ""));
        });
        settle();
        assertEquals(3, EntryRegistry.countEntries());
        JMenuItem item = null;
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof ValidateScenarioItem) {
                    item = (JMenuItem) c;
                }
            }
        }
        SwingUtilities.invokeLater(item::doClick);
        JTextArea report = waitFor(JTextArea.class);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(report).dispose());
        assertEquals("Entry 3 — Missing required Call-ID header", report.getText().trim());
        assertEquals(java.util.Set.of(3), field(panel.messageTree.getCellRenderer(), "highlightedRows"));
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.tree.TreeCellRenderer r = panel.messageTree.getCellRenderer();
            Object row3 = panel.messageTree.getPathForRow(3).getLastPathComponent();
            assertTrue(((JComponent) r.getTreeCellRendererComponent(panel.messageTree, row3, false, false, true, 3, false)).isOpaque());
            // the label is shared, and a selected row after the pink one keeps the selection colour
            assertFalse(((JComponent) r.getTreeCellRendererComponent(panel.messageTree, row3, true, false, true, 3, false)).isOpaque());
        });
        assertEquals(1, panel.matchState.lines.size());
    }

    @Test
    void selectingShowsTheTextAndEditedTextIsParsedBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            EntryRegistry.rebuildEntries(panel.messageTree);
            panel.startParse("----------\r\ncmd_Pause=100\r\n\r\n----------\r\nlabel=a\r\n\r\n----------\r\nlabel=b\r\n\r\n");
        });
        settle();
        assertEquals(3, tree().size());
        SwingUtilities.invokeAndWait(() -> panel.messageTree.setSelectionRow(1));
        assertTrue(panel.messageArea.getText().contains("cmd_Pause=100"), panel.messageArea.getText());
        // Typed text replaces the selected entry when the edit is committed.
        SwingUtilities.invokeAndWait(() -> {
            panel.editing = true;
            panel.messageArea.setText("----------\ncmd_Pause=250\n\n----------\nlabel=c\n");
            panel.commitEdits();
        });
        settle();
        assertEquals(4, tree().size());
        assertTrue(EntryRegistry.getEntry(0).getText().contains("cmd_Pause=250"));
        assertTrue(EntryRegistry.getEntry(1).getText().contains("label=c"));
        // Move the last entry up, then delete the first one.
        SwingUtilities.invokeAndWait(() -> panel.messageTree.setSelectionRow(4));
        ScenarioTreePanel treePanel = (ScenarioTreePanel) SwingUtilities.getAncestorOfClass(ScenarioTreePanel.class, panel.messageTree);
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.event.MouseListener l : treePanel.toolButtons.upButton.getMouseListeners()) {
                l.mouseClicked(new java.awt.event.MouseEvent(treePanel.toolButtons.upButton, 0, 0, 0, 1, 1, 1, false));
            }
        });
        assertTrue(EntryRegistry.getEntry(2).getText().contains("label=b"));
        SwingUtilities.invokeAndWait(() -> {
            panel.messageTree.setSelectionRow(1);
            panel.deleteSelectedEntries();
        });
        assertEquals(3, tree().size());
        assertTrue(EntryRegistry.getEntry(0).getText().contains("label=c"));
    }

    @Test
    void saveRightAfterAnEditWritesTheEditedEntries() throws Exception {
        File file = new File(dir, "edited.txt");
        Settings.getInstance().scenarioPath = file.getPath();
        SwingUtilities.invokeAndWait(() -> {
            EntryRegistry.rebuildEntries(panel.messageTree);
            panel.startParse("----------\r\ncmd_Pause=100\r\n\r\n");
        });
        settle();
        SwingUtilities.invokeAndWait(() -> {
            panel.messageTree.setSelectionRow(1);
            panel.editing = true;
            panel.messageArea.setText(panel.messageArea.getText().replace("100", "250"));
            panel.saveScenario();
        });
        settle();
        assertTrue(Files.readString(file.toPath()).contains("cmd_Pause=250"), Files.readString(file.toPath()));
    }

    @Test
    void runRowIsSavedOnLeavingEachField() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            panel.callPanel.callsPerSecField.setText("2.5");
            panel.callPanel.maxConcurrentField.setText("7");
            panel.callPanel.totalCallsField.setText("9");
            for (JTextField f : new JTextField[] { panel.callPanel.callsPerSecField, panel.callPanel.maxConcurrentField,
                    panel.callPanel.totalCallsField }) {
                for (java.awt.event.FocusListener l : f.getFocusListeners()) {
                    l.focusLost(new java.awt.event.FocusEvent(f, java.awt.event.FocusEvent.FOCUS_LOST));
                }
            }
        });
        assertEquals(2.5f, Settings.getInstance().callsPerSecond);
        assertEquals(7, Settings.getInstance().maxConcurrent);
        assertEquals(9, Settings.getInstance().totalCalls);
        assertFalse(panel.callPanel.totalCallsField.getInputVerifier().verify(new JTextField("9x")));
        assertEquals("9", SipVariableRegistry.lookupVariable("totalCalls"));
    }
}
