/*
 * Down-arrow action: moves the selection one row down and stops at the last row; with nothing
 * selected (-1) it selects row 0.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The down arrow key: select the next message of the diagram.
 */
final class NextMessageAction extends AbstractAction {
    /** The diagram. */
    private SequenceDiagram owner;

    /** The single constructor. */
    NextMessageAction(SequenceDiagram owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // On an empty diagram the minimum is -1, which clears the selection.
        owner.selectMessage(Math.min(owner.messages.size() - 1, owner.selectedIndex + 1));
    }
}
