/*
 * Turns a mouse press on the diagram into a row selection, taking keyboard focus first so that the
 * arrow-key actions work next.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Selects the message the diagram is clicked on.
 */
final class DiagramMouseListener extends MouseAdapter {
    /** The diagram. */
    private SequenceDiagram owner;

    /** The single constructor. */
    DiagramMouseListener(SequenceDiagram owner) {
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        // The clicked row: a click on the row is a selection of the message.
        owner.requestFocusInWindow();
        // Row y values are row centres, so half a row (12) is added before dividing: y 70 gives
        // (70 - 44 + 12) / 24 = 1.
        int index = Math.floorDiv(event.getY() - 44 + 12, 24);
        // A press outside the rows clears the selection.
        owner.selectMessage(index >= 0 && index < owner.messages.size() ? index : -1);
    }
}
