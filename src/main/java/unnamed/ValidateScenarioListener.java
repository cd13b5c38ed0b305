/*
 * Runs the scenario lint from the Tools menu. It first makes sure pending text edits have been
 * applied, then stores the issues on the scenario panel's match state, highlights their entries in
 * the message tree and shows either a short confirmation or a scrollable list. Rows and report
 * lines use 1-based entry numbers derived from each issue's index.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class ValidateScenarioListener implements ActionListener {

    private MainFrame mainWindow;
    private ValidateScenarioItem item;

    ValidateScenarioListener(ValidateScenarioItem item, MainFrame mainWindow) {
        this.mainWindow = mainWindow;
        this.item = item;
    }

    /**
     * Checks the scenario message entries for likely SIP compliance issues,
     * marks the affected entries and shows the result.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // False when mainWindow is null, which skips the whole check.
        if (mainWindow instanceof MainFrame) {

            ScenarioPanel panel = ((MainFrame) mainWindow).mainPanel.programPanel;

            // a background task applies the current text edits; wait for it before checking

            panel.commitEdits();
            if (panel.loadTask != null) {

                try {
                    // get blocks the calling thread, here the Swing event thread, until the task
                    // ends; on failure the error is reported and the method stops before linting
                    // stale messages.
                    panel.loadTask.get();
                } catch (Exception exc) {
                    ErrorDialogs.showErrorWithDetail(exc, "Validate Scenario", "Unable to finish applying the current text edits");
                    return;
                }

                // The tree and entries are refreshed only after waiting on a task; with no task
                // they are left as they are.
                panel.messageStore.populateTree(panel.messageTree);

                panel.messageStore.touchEntries();
            }
            
            List<LintIssue> found = SipMessageChecker.lintCurrent();
            // A null or empty result becomes the shared empty list; otherwise a read-only copy is
            // kept, so later changes to the lint's list do not reach the panel.
            panel.matchState.lines = found != null && !found.isEmpty()
                ? Collections.unmodifiableList(new ArrayList<>(found))
                : Collections.emptyList();
            List<LintIssue> issues = panel.matchState.lines;

            // mark the affected entries

            Set<Integer> rows = new HashSet<>();
            StringBuilder report = new StringBuilder();
            // The set holds each entry once even when it has several issues. Example: issues at
            // index 0, 0 and 4 give rows {1, 5} but three report lines.
            for (LintIssue issue : issues) {
                rows.add(issue.index + 1);
                report.append("Entry ").append(issue.index + 1).append(" — ").append(issue.message).append('\n');
            }
            if (panel.messageTree.getCellRenderer() instanceof StatusTreeCellRenderer) {
                ((StatusTreeCellRenderer) panel.messageTree.getCellRenderer()).setHighlightedRows(rows);
            }
            panel.messageTree.repaint();
            panel.highlightMatches();

            if (issues.isEmpty()) {
                panel.showValidationDialog(new JLabel("No likely SIP compliance issues found."),
                    JOptionPane.INFORMATION_MESSAGE);

            } else {

                // Visible rows are clamped to 3..8: one issue still shows 3 rows, and twelve show
                // 8 and scroll.
                JTextArea text = new JTextArea(report.toString(), Math.min(8, Math.max(3, issues.size())), 42);
                text.setEditable(false);
                text.setLineWrap(true);
                text.setWrapStyleWord(true);
                text.setCaretPosition(0);
                JScrollPane scroller = new JScrollPane(text);

                // size the scroller to its widest line, within the screen width, and to its height
                
                int nat = 0;
                for (String line : report.toString().split("\n")) {
                    nat = Math.max(nat, text.getFontMetrics(text.getFont()).stringWidth(line));
                }
                java.awt.GraphicsConfiguration gc = panel.getGraphicsConfiguration();
                int maxWidth = (gc == null) ? 900 : gc.getBounds().width - 80;
                // Width is the widest line plus 36 px, at least 470, capped at the screen width
                // less 80 (900 without a graphics configuration) but never under 320. Example: a
                // 600 px line on a 1920 px screen gives 636. Height is clamped to 90..280.
                int w = Math.min(Math.max(470, nat + 36), Math.max(320, maxWidth));
                int hgt = Math.min(280, Math.max(90, text.getPreferredSize().height + 8));
                scroller.setPreferredSize(new Dimension(w, hgt));
                panel.showValidationDialog(scroller, JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
