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
        assertEquals("9", SipVariableRegistry.lookupVariable("totalCalls"));
    }
}
