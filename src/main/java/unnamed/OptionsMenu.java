/*
 * Builds the Options menu, with each item wired to its own listener class that receives this menu
 * and reads its package-private fields when clicked. Some settings are restored from user
 * Preferences here, as the menu is built: the report auto-save flag and the kept call counts. The
 * submenus added at the end restore their own saved values while they are constructed, so creating
 * this menu also restores those.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public final class OptionsMenu extends JMenu {

    /**
     * Package-private so the listener classes, which hold this menu, can read the checkbox state
     * at click time.
     */
    JCheckBoxMenuItem scenarioLogging;
    JCheckBoxMenuItem saveReports;
    JCheckBoxMenuItem sipLogging;
    private JCheckBoxMenuItem dontCheckCallId;

    // true: each values row is used by one call, so a client stops after the last row

    JCheckBoxMenuItem useValuesRowOnce;
    private JMenuItem remoteRtp;

    /**
     * Parent window for the dialogs that CallsKeptListener and RemoteRtpListener open.
     */
    MainFrame mainWindow;

    public OptionsMenu(MainFrame mainWindow) {

        super();
        setText("Options");
        MainFrame.styleMenu(this);

        this.mainWindow = mainWindow;

        //scenario logging menu option
        scenarioLogging = new JCheckBoxMenuItem();
        // Ctrl+Shift+L; SIP logging below uses plain Ctrl+L, so the two shortcuts differ only by
        // Shift.
        scenarioLogging.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
            InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK));
        scenarioLogging.setText("Scenario Logging");
        scenarioLogging.setToolTipText("Enable/disable scenario logging");
        scenarioLogging.addActionListener(new ScenarioLoggingListener(this));
        add(scenarioLogging);

        // automatically save an HTML report of each run
        saveReports = new JCheckBoxMenuItem();
        saveReports.setText("Save Run Reports");
        saveReports.setToolTipText("Save an HTML report in the Reports folder after each scenario, and when a run is stopped");
        // Settings is loaded before the checkbox is set, so the box shows the stored choice; with
        // no stored value both default to true.
        Settings.getInstance().autoSaveReports = Preferences.userRoot().getBoolean("autoSaveReports", true);
        saveReports.setSelected(Settings.getInstance().autoSaveReports);
        saveReports.addActionListener(new SaveReportsListener(this));
        add(saveReports);

        // how many calls keep their full call flow (and messages) in the run report

        JMenuItem callsKept = new JMenuItem("Calls Kept in Report...");
        callsKept.setToolTipText("<html>How many calls keep their whole call flow (and messages) in the run report.<br>"
            + "Every call has a line in the report; only these can be opened.</html>");
        // Stored counts go into CallFlowRegistry at construction, defaulting to 20 failed and 5
        // passed calls; CallsKeptListener reads them back as its dialog's starting values.
        CallFlowRegistry.setLimits(Preferences.userRoot().getInt("reportKeepFailed", 20),
            Preferences.userRoot().getInt("reportKeepPassed", 5));
        callsKept.addActionListener(new CallsKeptListener(this));
        add(callsKept);

        //SIP logging menu option

        sipLogging = new JCheckBoxMenuItem();
        sipLogging.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
        sipLogging.setText("SIP Logging");
        sipLogging.setToolTipText("Enable/disable message logging");
        sipLogging.addActionListener(new SipLoggingListener(this));
        add(sipLogging);

        //Call-ID check menu option
        dontCheckCallId = new JCheckBoxMenuItem();
        dontCheckCallId.setText("Don't check Call-ID");
        dontCheckCallId.addActionListener(new DontCheckCallIdListener(this));
        add(dontCheckCallId);

        // use each row of the values file for one call only

        useValuesRowOnce = new JCheckBoxMenuItem();
        useValuesRowOnce.setText("Use Each Values Row Once");
        useValuesRowOnce.setToolTipText("Every row of the values file is used by one call; a client stops after the last row");
        // Shows whatever Settings already holds; this option is not read from Preferences here.
        useValuesRowOnce.setSelected(Settings.getInstance().eachRowOnce);
        useValuesRowOnce.addActionListener(new UseValuesRowOnceListener(this));
        add(useValuesRowOnce);

        // remote RTP settings dialog

        remoteRtp = new JMenuItem();
        remoteRtp.setText("Remote RTP...");
        remoteRtp.addActionListener(new RemoteRtpListener(this));
        add(remoteRtp);

        // DscpMarkingMenu and SipTimersItem load their saved values in their constructors, so
        // adding them here is what restores those settings.
        add(new DscpMarkingMenu());
        add(new SipTimersItem());
        add(new DebuggingMenu(this));
        add(new ThemeMenu());
    }
}
