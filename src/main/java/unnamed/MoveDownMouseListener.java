/*
 * Moves each selected scenario node one place down among the root's children and repeats the move
 * in EntryRegistry.entries. Afterwards it reselects the moved rows and notifies the model.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

final class MoveDownMouseListener extends MouseAdapter {
   private ScenarioTreePanel panel;

   MoveDownMouseListener(ScenarioTreePanel panel) {
      this.panel = panel;
   }

   public final void mouseClicked(MouseEvent event) {
      ScenarioTreePanel panel;
      int selectionCount = (panel = this.panel).scenarioTree.getSelectionCount();
      int[] selectionRows = panel.scenarioTree.getSelectionRows();
      Arrays.sort(selectionRows);
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)panel.scenarioTree.getModel().getRoot();
      DefaultTreeModel model = (DefaultTreeModel)panel.scenarioTree.getModel();

      // Walks the sorted rows from the bottom, so a lower node moves before the node above it
      // lands on its slot.
      for(int index = selectionCount - 1; index >= 0; --index) {
         // Row 0, the root, or a row equal to the child count, the last child's row, aborts with
         // an error; rows already handled stay moved.
         if (selectionRows[index] == 0 || selectionRows[index] == model.getChildCount(root)) {
            ErrorDialogs.showErrorText("Can not shift down", "Moving down");
            return;
         }

         // Row r is child r - 1. For example, row 2 is child 1; it is reinserted at index 2 and is
         // then shown at row 3, which is idx + 2.
         int idx = selectionRows[index] - 1;
         DefaultMutableTreeNode child = (DefaultMutableTreeNode)panel.scenarioTree.getModel().getChild(root, idx);
         model.removeNodeFromParent(child);
         model.insertNodeInto(child, root, idx + 1);
         int node = idx;
         EntryRegistry.entryArray = null;
         // Entries move only when node is a valid index in entries; otherwise only the tree
         // changes.
         if (node >= 0 && node < EntryRegistry.entries.size()) {
            ScenarioEntry entry = EntryRegistry.entries.elementAt(node);
            EntryRegistry.entries.remove(node);
            EntryRegistry.entries.insertElementAt(entry, node + 1);
         }

         selectionRows[index] = idx + 2;
      }

      panel.scenarioTree.setSelectionRows(selectionRows);
      model.nodeChanged(root);
      EntryRegistry.touchEntries();
   }
}
