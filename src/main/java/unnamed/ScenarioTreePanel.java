/*
 * Lays out a header row of three labels above the scenario tree, which sits in a scroll pane.
 * Beside the tree is a ScenarioButtonPanel. Its up and down buttons get move listeners that hold
 * this panel, which is how they reach the tree.
 */
package unnamed;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;
import net.miginfocom.swing.MigLayout;

public final class ScenarioTreePanel extends JPanel {
   JTree scenarioTree;
   ScenarioButtonPanel toolButtons;

   public ScenarioTreePanel(JTree scenarioTree) {
      this.setLayout(new MigLayout("fill, ins 0", "[grow][grow][grow]5[]", "[][grow]"));
      this.add(new JLabel("Tool"), "left");
      JLabel scenarioLabel = new JLabel("Scenario");
      scenarioLabel.setBorder(BorderFactory.createLineBorder(ButtonStyler.borderColor()));
      this.add(scenarioLabel, "center");
      this.add(new JLabel("Remote"), "right, wrap");
      this.scenarioTree = scenarioTree;
      this.scenarioTree.setVisibleRowCount(8);
      ScenarioTreePanel self = this;
      // Mode 4 is TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, which allows several separate
      // rows to be selected; the move listeners loop over all of them.
      this.scenarioTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      self.scenarioTree.setCellRenderer(new StatusTreeCellRenderer());
      JScrollPane pane = new JScrollPane();
      // Font style 0 is Font.PLAIN.
      pane.setFont(new Font("Monospaced", Font.PLAIN, 8));
      pane.setViewportView(this.scenarioTree);
      this.add(pane, "spanx 3,grow");
      this.toolButtons = new ScenarioButtonPanel();
      this.add(this.toolButtons, "growy");
      this.toolButtons.upButton.addMouseListener(new MoveUpMouseListener(this));
      this.toolButtons.downButton.addMouseListener(new MoveDownMouseListener(this));
   }
}
