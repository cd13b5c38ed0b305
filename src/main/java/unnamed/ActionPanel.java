package unnamed;

import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * A tab of the scenario editor that builds scenario entries from its fields; commit puts them
 * into the scenario that the tree shows and returns the tree.
 */
public abstract class ActionPanel extends JPanel
{
	public abstract JTree commit (JTree tree);
}
