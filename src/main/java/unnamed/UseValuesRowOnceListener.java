/*
 * Copies the checkbox state into Settings.eachRowOnce on each click; the value is not written to
 * Preferences.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UseValuesRowOnceListener implements ActionListener {

    private OptionsMenu menu;

    UseValuesRowOnceListener(OptionsMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        Settings.getInstance().eachRowOnce = menu.useValuesRowOnce.isSelected();
    }
}
