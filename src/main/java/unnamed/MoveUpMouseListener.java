/*
 * Moves each selected scenario node one place up among the root's children and repeats the move in
 * EntryRegistry.entries. Afterwards it reselects the moved rows and notifies the model.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

final class MoveUpMouseListener extends MouseAdapter {
   private ScenarioTreePanel panel;

   MoveUpMouseListener(ScenarioTreePanel panel) {
      this.panel = panel;
   }

   public final void mouseClicked(MouseEvent event) {
      ScenarioTreePanel panel;
      int selectionCount = (panel = this.panel).scenarioTree.getSelectionCount();
      int[] selectionRows = panel.scenarioTree.getSelectionRows();
      // Rows are sorted ascending, so upper nodes move first and each move's target slot is
      // already settled.
      Arrays.sort(selectionRows);
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)panel.scenarioTree.getModel().getRoot();
      DefaultTreeModel model = (DefaultTreeModel)panel.scenarioTree.getModel();

      for(int index = 0; index < selectionCount; ++index) {
         // Row 0 is the root and row 1 is its first child, so either one aborts the click with a
         // message; rows earlier in the loop stay moved.
         if (selectionRows[index] == 0 || selectionRows[index] == 1) {
            JOptionPane.showMessageDialog(panel, "Can not shift up", "Moving up", JOptionPane.ERROR_MESSAGE);
            return;
         }

         // Row r is treated as child r - 1 of the root. For example, row 3 is child 2, it is
         // reinserted at index 1, and its new row, 2, is stored back into selectionRows.
         int idx = selectionRows[index] - 1;
         DefaultMutableTreeNode child = (DefaultMutableTreeNode)panel.scenarioTree.getModel().getChild(root, idx);
         model.removeNodeFromParent(child);
         model.insertNodeInto(child, root, idx - 1);
         selectionRows[index] = idx;
         EntryRegistry.entryArray = null;
         // The registry move happens only when idx is a valid index in entries; otherwise only the
         // tree node moves.
         if (idx >= 0 && idx < EntryRegistry.entries.size()) {
            ScenarioEntry entry = EntryRegistry.entries.elementAt(idx);
            EntryRegistry.entries.remove(idx);
            EntryRegistry.entries.insertElementAt(entry, idx - 1);
         }
      }

      // selectionRows now holds each node's new row, so the selection follows the moved nodes.
      panel.scenarioTree.setSelectionRows(selectionRows);
      model.nodeChanged(root);
      EntryRegistry.touchEntries();
   }
}
