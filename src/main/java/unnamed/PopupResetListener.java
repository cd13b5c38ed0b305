/*
 * Listens on a popup menu and clears the dialog's followNewest check box each time the popup is
 * about to open; closing or cancelling the popup changes nothing.
 */
package unnamed;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Turns off the "follow newest" switch of the dialog whenever the popup becomes visible.
 */
final class PopupResetListener implements PopupMenuListener {
    /** The enclosing dialog. */
    private CallFlowDialog owner;

    /** The single constructor. */
    PopupResetListener(CallFlowDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // The check box is reached directly through the owner, so it must stay visible within the
        // package.
        owner.followNewest.setSelected(false);
    }

    @Override
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
    }

    @Override
    public final void popupMenuCanceled(PopupMenuEvent event) {
    }
}
