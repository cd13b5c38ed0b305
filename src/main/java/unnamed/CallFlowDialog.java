/*
 * Shows a modeless window with one call's message flow and a table of SIP/SDP check results,
 * refreshed every 500 ms by a Swing timer. Each refresh rebuilds the call list from the registry's
 * first problem, up to 50 active calls from the CallDatabase given by callSource, and the finished
 * flows, and swaps the combo model only when calls or labels changed and the popup is closed.
 * Selecting a call shows its flow in the diagram, and clicking a message fills the text area below
 * it. The checks tab is rebuilt only when the checker's problem count changes, and dispose stops
 * the timer.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import net.miginfocom.swing.MigLayout;

public final class CallFlowDialog extends JDialog {

   /**
    * Yields the current CallDatabase, or null when there is none.
    */
   private final Supplier callSource;
   private final JComboBox callSelector;
   /**
    * While checked, each refresh selects the flow whose first message has the latest timestamp.
    */
   final JCheckBox followNewest;
   private final SequenceDiagram flowView;
   private final JTextArea flowText;
   final JTabbedPane tabs;
   private final JLabel checksLabel;
   private final ReadOnlyTableModel checksModel;
   private final CellTooltipTable checksTable;
   private final JTextArea checksDetail;
   private final Timer refreshTimer;
   /**
    * Issues in table row order, so a selected row index maps straight to its SipIssue.
    */
   private List checkRows;
   /**
    * Starts at -1 so the first refresh differs from a non-negative count and builds the table.
    */
   private long lastWarningCount;

   public CallFlowDialog(ScenarioScreen owner, Supplier callSource) {
      super(owner, "Call Flow", Dialog.ModalityType.MODELESS);
      this.callSelector = new JComboBox();
      this.followNewest = new JCheckBox("Follow the newest call", true);
      this.flowView = new SequenceDiagram();
      this.flowText = createTextArea();
      this.tabs = new JTabbedPane();
      this.checksLabel = new JLabel();
      this.checksModel = new ReadOnlyTableModel(this, new Object[]{"Direction", "Message", "Problem", "Times"});
      this.checksTable = new CellTooltipTable(this, this.checksModel);
      this.checksDetail = createTextArea();
      this.checkRows = new ArrayList();
      this.lastWarningCount = -1L;
      this.callSource = callSource;
      // The value 2 is DISPOSE_ON_CLOSE, so closing runs dispose and stops the timer.
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      JPanel flowPanel = new JPanel(new MigLayout("fill, insets 8", "[grow][]", "[][grow]"));
      this.callSelector.setRenderer(new CallListCellRenderer(this));
      this.callSelector.setToolTipText("The calls that are active, that ended last, and the first one that did not reach the end");
      // A null selection clears the diagram.
      this.callSelector.addActionListener(event -> {
         LabelledCall selected = (LabelledCall)this.callSelector.getSelectedItem();
         this.flowView.setCall(selected == null?null:selected.call);
      });
      this.callSelector.addPopupMenuListener(new PopupResetListener(this));
      this.followNewest.setToolTipText("Show the call that started last, as calls come and go");
      flowPanel.add(this.callSelector, "growx");
      flowPanel.add(this.followNewest, "wrap");
      this.flowView.selectionListener = (Consumer<CallFlowMessage>)message -> {
         // CRLF becomes LF so the text area shows one line break per line.
         this.flowText.setText(message == null?"":message.text.replace("\r\n", "\n"));
         this.flowText.setCaretPosition(0);
      };
      JScrollPane flowScroll = new JScrollPane(this.flowView);
      flowScroll.getVerticalScrollBar().setUnitIncrement(24);
      // The value 0 is a vertical split: diagram above, message text below.
      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, flowScroll, new JScrollPane(this.flowText));
      split.setResizeWeight(0.4D);
      split.setDividerLocation(250);
      flowPanel.add(split, "span, grow");
      this.tabs.addTab("Call flow", flowPanel);
      JPanel checksPanel = new JPanel(new MigLayout("fill, insets 8", "[grow]", "[][grow]"));
      checksPanel.add(this.checksLabel, "wrap");
      this.checksTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Without a sorter, view rows equal model rows and checkRows indexes.
      this.checksTable.setAutoCreateRowSorter(false);
      this.checksTable.getColumnModel().getColumn(0).setPreferredWidth(70);
      this.checksTable.getColumnModel().getColumn(1).setPreferredWidth(110);
      this.checksTable.getColumnModel().getColumn(2).setPreferredWidth(420);
      this.checksTable.getColumnModel().getColumn(3).setPreferredWidth(50);
      this.checksTable.setToolTipText("");
      this.checksTable.getSelectionModel().addListSelectionListener(event -> {
         int row = this.checksTable.getSelectedRow();
         // Shows the first message that raised the selected issue, or empty text when the row is
         // out of range.
         this.checksDetail.setText(row >= 0 && row < this.checkRows.size()
               ? "First one, Call-ID " + ((SipIssue)this.checkRows.get(row)).firstCallId + ":\n\n"
               + ((SipIssue)this.checkRows.get(row)).firstMessage.replace("\r\n", "\n") : "");
         this.checksDetail.setCaretPosition(0);
      });
      split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(this.checksTable), new JScrollPane(this.checksDetail));
      split.setResizeWeight(0.5D);
      checksPanel.add(split, "grow");
      this.tabs.addTab("SIP/SDP checks", checksPanel);
      this.getContentPane().add(this.tabs, "Center");
      this.setSize(980, 700);
      this.setLocationRelativeTo(owner);
      // Filled once before the timer starts, so the window opens with data.
      this.refresh();
      // The Swing timer fires on the event thread, so refresh may touch the components directly.
      this.refreshTimer = new Timer(500, event -> this.refresh());
      this.refreshTimer.start();
   }

   @Override
   public final void dispose() {
      this.refreshTimer.stop();
      super.dispose();
   }

   private static JTextArea createTextArea() {
      JTextArea area;
      (area = new JTextArea()).setEditable(false);
      area.setFont(new Font("Monospaced", Font.PLAIN, 12));
      return area;
   }

   private void refresh() {
      this.updateCallList();
      this.flowView.updateMessages();
      this.updateChecks();
   }

   private void updateCallList() {
      ArrayList entries = new ArrayList();
      CallFlow firstProblem;
      if((firstProblem = CallFlowRegistry.firstUnfinished()) != null) {
         entries.add(new LabelledCall(firstProblem, "First problem"));
      }

      CallDatabase calls;
      CallFlow newest = null;
      long newestTime = Long.MIN_VALUE;
      if((calls = (CallDatabase)this.callSource.get()) != null) {
         int shown = 0;
         CallSession[] sessions;
         int length = (sessions = (CallSession[])calls.values().toArray(new CallSession[0])).length;

         for(int i = 0; i < length; ++i) {
            CallFlow flow;
            // Flows holding only notes are skipped; the counter only advances for the rest, so at
            // most 50 active entries are listed.
            if(!(flow = sessions[i].tracker.callFlow).hasOnlyNotes() && shown++ < 50) {
               entries.add(new LabelledCall(flow, "Active"));
               long startTime;
               // Newest is judged by the timestamp of each flow's first entry.
               if((startTime = ((CallFlowMessage)flow.getEntries().get(0)).timestamp) > newestTime) {
                  newestTime = startTime;
                  newest = flow;
               }
            }
         }
      }

      List finished = CallFlowRegistry.recentCalls();
      Iterator iterator = finished.iterator();

      while(iterator.hasNext()) {
         CallFlow flow;
         // The first problem is already at the top, so it is not listed twice; finished flows with
         // a final status are labelled Problem.
         if((flow = (CallFlow)iterator.next()) != firstProblem) {
            entries.add(new LabelledCall(flow, flow.getFinalStatus() != null?"Problem":"Ended"));
         }
      }

      // With no active flow, the first finished flow is followed, or failing that the first
      // problem.
      if(newest == null) {
         List all;
         newest = (all = CallFlowRegistry.recentCalls()).isEmpty()?firstProblem:(CallFlow)all.get(0);
      }

      // The model is not swapped while the popup is open, so the list does not change under the
      // user.
      if(!this.callSelector.isPopupVisible() && !this.sameCalls(entries)) {
         LabelledCall selected = (LabelledCall)this.callSelector.getSelectedItem();
         DefaultComboBoxModel model = new DefaultComboBoxModel((LabelledCall[])entries.toArray(new LabelledCall[0]));
         this.callSelector.setModel(model);
         LabelledCall match = null;

         for(Object item : entries) {
            LabelledCall entry = (LabelledCall)item;
            // The old selection is found again by flow identity, not by label.
            if(selected != null && entry.call == selected.call) {
               match = entry;
               break;
            }
         }

         // When following the newest, or when the old call is gone, the first entry is selected
         // until the step below picks the newest.
         if(match != null && !this.followNewest.isSelected()) {
            this.callSelector.setSelectedItem(match);
         } else if(!entries.isEmpty()) {
            this.callSelector.setSelectedItem(entries.get(0));
         } else {
            this.flowView.setCall((CallFlow)null);
         }
      }

      if(this.followNewest.isSelected() && newest != null && !this.callSelector.isPopupVisible()) {
         for(int i = 0; i < this.callSelector.getItemCount(); ++i) {
            if(((LabelledCall)this.callSelector.getItemAt(i)).call == newest) {
               // Selecting only on a change avoids firing the action listener and resetting the
               // diagram on every tick.
               if(this.callSelector.getSelectedIndex() != i) {
                  this.callSelector.setSelectedIndex(i);
               }
               break;
            }
         }
      }

      this.callSelector.repaint();
   }

   private boolean sameCalls(List entries) {
      // Equal only when both lists have the same flows, by identity, with the same labels in the
      // same order.
      if(entries.size() != this.callSelector.getItemCount()) {
         return false;
      } else {
         for(int i = 0; i < entries.size(); ++i) {
            LabelledCall shown;
            if((shown = (LabelledCall)this.callSelector.getItemAt(i)).call != ((LabelledCall)entries.get(i)).call || !shown.label.equals(((LabelledCall)entries.get(i)).label)) {
               return false;
            }
         }

         return true;
      }
   }

   private void updateChecks() {
      if(!SipSdpChecker.isEnabled()) {
         this.checksLabel.setText("The messages are not checked (-noChecks).");
      } else if(SipSdpChecker.getProblemCount() != this.lastWarningCount) {
         ValidationSummary summary = SipSdpChecker.snapshot();
         this.lastWarningCount = summary.problemCount;
         StringBuilder text;
         (text = new StringBuilder("SIP/SDP checks: ")).append(summary.describe()).append(summary.problemCount == 0L?"":". They are warnings: the run fails on them only with a gate (problems==0).");
         this.checksLabel.setText(text.toString());
         // The selection is kept by row position, which may point at another issue after the
         // rebuild.
         int selectedRow = this.checksTable.getSelectedRow();
         this.checkRows = new ArrayList(summary.kinds);
         this.checksModel.setRowCount(0);
         Iterator iterator = summary.kinds.iterator();

         while(iterator.hasNext()) {
            SipIssue issue = (SipIssue)iterator.next();
            this.checksModel.addRow(new Object[]{issue.severity, issue.code, issue.message, Long.valueOf(issue.count)});
         }

         if(selectedRow >= 0 && selectedRow < this.checksModel.getRowCount()) {
            this.checksTable.setRowSelectionInterval(selectedRow, selectedRow);
         }

         // Tab 1 is the checks tab; its title shows the problem count when above zero.
         this.tabs.setTitleAt(1, summary.problemCount == 0L?"SIP/SDP checks":"SIP/SDP checks (" + summary.problemCount + ")");
      }
   }
}
