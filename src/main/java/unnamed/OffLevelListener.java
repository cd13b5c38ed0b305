/*
 * Forwards a click on the Off item to DebuggingMenu.selectLevel, which takes the new level from
 * the event's source item.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OffLevelListener implements ActionListener {

    private OptionsMenu options;
    private DebuggingMenu menu;

    OffLevelListener(DebuggingMenu menu, OptionsMenu options) {
        this.options = options;
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        menu.selectLevel(event);
    }

}
