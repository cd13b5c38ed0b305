/*
 * Commits the owning ScenarioTextPanel's text whenever the pointer leaves the component this
 * listener is registered on.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Catches leaving hover */
final class HoverExitListener extends MouseAdapter {
    private ScenarioTextPanel owner;

    HoverExitListener(ScenarioTextPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        owner.commitText();
    }
}
