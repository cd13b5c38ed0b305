/*
 * Forwards a click on the Error item to DebuggingMenu.selectLevel, which takes the new level from
 * the event's source item.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ErrorLevelListener implements ActionListener {

    private OptionsMenu options;
    private DebuggingMenu menu;

    ErrorLevelListener(DebuggingMenu menu, OptionsMenu options) {
        this.options = options;
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        menu.selectLevel(event);
    }

}
