/*
 * Up-arrow action: moves the selection one row up and stops at row 0; with nothing selected it
 * selects row 0.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The up arrow key: select the previous message of the diagram.
 */
final class PreviousMessageAction extends AbstractAction {
    /** The diagram. */
    private SequenceDiagram owner;

    /** The single constructor. */
    PreviousMessageAction(SequenceDiagram owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Row 0 is chosen even on an empty diagram; selectMessage then passes null to the
        // listener.
        owner.selectMessage(Math.max(0, owner.selectedIndex - 1));
    }
}
