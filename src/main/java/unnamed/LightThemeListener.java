/*
 * Switches to the light theme by calling ButtonStyler.setTheme with false as its first argument.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LightThemeListener implements ActionListener {

    private ThemeMenu menu;

    LightThemeListener(ThemeMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ButtonStyler.applyTheme(false, true);
    }
}
