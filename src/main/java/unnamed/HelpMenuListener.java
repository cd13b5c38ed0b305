/*
 * Keeps the Help menu's license items current by rebuilding them from LicenseMenu.buildItems each
 * time the menu opens. The item list is shared with the frame that created it and remembers what
 * was inserted the last time.
 */
package unnamed;

import java.awt.Component;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class HelpMenuListener implements MenuListener {

    private List helpMenuItems;
    private JMenu helpMenu;
    private MainFrame frame;

    HelpMenuListener(final MainFrame theFrame, final List helpItems, final JMenu menu) {
        helpMenuItems = helpItems;
        helpMenu = menu;
        frame = theFrame;
    }

    // Rebuilds the extra Help menu items every time the menu is shown.
    @Override
    public final void menuSelected(MenuEvent event) {
        // Old items must be removed from the menu before the list is cleared, otherwise every
        // opening would add another copy.
        for (Object entry : helpMenuItems)
            helpMenu.remove((Component) entry);
        helpMenuItems.clear();

        helpMenuItems.addAll(LicenseMenu.buildItems(frame));

        // insert them at the top of the menu
        int position = 0;
        for (int index = 0; index < helpMenuItems.size(); index++) {
            helpMenu.getPopupMenu().insert((Component)helpMenuItems.get(index), position++);
        }

        SupportChecker.refresh();
    }

    @Override
    public final void menuDeselected(MenuEvent event) {}

    @Override
    public final void menuCanceled(MenuEvent event) {}
}
