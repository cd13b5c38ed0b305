/*
 * Builds a Dark and Light radio pair in one ButtonGroup, with the initial choice taken from
 * ButtonStyler.isDark().
 */
package unnamed;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public final class ThemeMenu extends JMenu {

    public ThemeMenu() {
        super();
        setText("Theme");

        ButtonGroup group = new ButtonGroup();
        JRadioButtonMenuItem dark = new JRadioButtonMenuItem("Dark", ButtonStyler.isDark());
        JRadioButtonMenuItem light = new JRadioButtonMenuItem("Light", !ButtonStyler.isDark());
        group.add(dark);
        group.add(light);

        dark.addActionListener(new DarkThemeListener(this));
        light.addActionListener(new LightThemeListener(this));

        add(dark);
        add(light);

        // The items are always built, but the whole menu is disabled when ButtonStyler reports
        // that the theme cannot be switched.
        setEnabled(ButtonStyler.isFlatLafActive());
    }
}
