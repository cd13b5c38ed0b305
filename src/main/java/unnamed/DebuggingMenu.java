/*
 * Offers the SIP logger levels as check items and keeps one checked by hand, since the items are
 * not in a ButtonGroup. The constructor checks the item matching SipLogger.levelName(); every
 * item's listener calls selectLevel, which moves the check, sets the logger level and saves the
 * level name under "loggingLevel".
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public final class DebuggingMenu extends JMenu {

    private JCheckBoxMenuItem errorItem = new JCheckBoxMenuItem("Error");
    private JCheckBoxMenuItem warningItem = new JCheckBoxMenuItem("Warning");
    private JCheckBoxMenuItem infoItem = new JCheckBoxMenuItem("Info");
    private JCheckBoxMenuItem fineItem = new JCheckBoxMenuItem("Fine");
    private JCheckBoxMenuItem offItem = new JCheckBoxMenuItem("Off");

    /**
     * The checked item; selectLevel unchecks it before checking the clicked one.
     */
    private JCheckBoxMenuItem selectedItem = offItem;
    private OptionsMenu options;

    public DebuggingMenu(OptionsMenu options) {
        super();
        this.options = options;
        setText("Debugging");

        add(errorItem);
        errorItem.addActionListener(new ErrorLevelListener(this, options));

        add(warningItem);
        warningItem.addActionListener(new WarningLevelListener(this, options));

        add(infoItem);
        infoItem.addActionListener(new InfoLevelListener(this, options));

        add(fineItem);
        fineItem.addActionListener(new FineLevelListener(this, options));

        add(offItem);

        // Maps logger names to items, e.g. "DEBUG" checks Info and "VERBOSE" checks Fine; any
        // other name, an unknown one included, checks Off.
        switch (SipLogger.levelName()) {
            case "ERROR":
                selectedItem = errorItem;
                break;
            case "WARN":
                selectedItem = warningItem;
                break;
            case "DEBUG":
                selectedItem = infoItem;
                break;
            case "VERBOSE":
                selectedItem = fineItem;
                break;
            default:
                selectedItem = offItem;
                break;
        }

        // mark the current logging level

        selectedItem.setSelected(true);

        offItem.addActionListener(new OffLevelListener(this, options));
    }

    public final void selectLevel(ActionEvent event) {
        // Clicking the already-checked item toggles it off before this runs; the explicit
        // setSelected(true) below checks it again, so one item stays checked.
        selectedItem.setSelected(false);
        ((JCheckBoxMenuItem) event.getSource()).setSelected(true);
        selectedItem = (JCheckBoxMenuItem) event.getSource();

        // The logger gets the item label, such as "Warning"; the stored value is the logger's own
        // name read afterwards, which can differ from the label, as the constructor's "WARN"
        // mapping shows.
        SipLogger.setLevelByName(selectedItem.getText());

        Preferences.userRoot().put("loggingLevel", SipLogger.levelName());
    }
}
