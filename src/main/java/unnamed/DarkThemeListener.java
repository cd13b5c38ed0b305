/*
 * Switches to the dark theme by calling ButtonStyler.setTheme with true as its first argument.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DarkThemeListener implements ActionListener {

    private ThemeMenu menu;

    DarkThemeListener(ThemeMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ButtonStyler.applyTheme(true, true);
    }
}
