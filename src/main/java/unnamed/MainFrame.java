/*
 * Builds the main window: a header banner, the main panel inside a scroll pane, and a menu bar
 * whose items are wired to small listener classes. Each listener holds this frame and, when
 * clicked, calls back into it or into mainPanel.programPanel. The constructor also hands the frame
 * and main panel to ErrorDialogs and Settings as it builds the window. Static helpers set window
 * icons and menu borders and can be used by other windows too. loadValues drives the values-file
 * chooser, and saveSettings copies the current Settings into a preferences holder.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import net.miginfocom.swing.MigLayout;

public class MainFrame extends JFrame {


    /**    Main application window: a header banner, the main panel inside a scroll pane,
     * 	and the File, Edit, Help and other menus.
     */

    public MainPanel mainPanel;

    private SipTransport session;

    // save items stay disabled until a scenario is available
    public JMenuItem saveAsMenuItem, saveMenuItem;

    /**
     * User-root preferences node, set once in the constructor; saveSettings opens its own node
     * rather than using this field.
     */
    public Preferences preferences;

    /** Constructs and paints the main frame window */
	public MainFrame() {
		
		SipLogger.logInfo("Starting main frame");
		
		// Hands this frame to ErrorDialogs before any other setup step runs; loadValues later
		// reports failures through ErrorDialogs.showErrorText.
		ErrorDialogs.setOwner(this);
		
		Settings.getInstance().checkCallId = true;
		
		preferences = Preferences.userRoot();
		
		final MainFrame frame = this;
		
		// Without the system look and feel, give drop-down menus a plain black border.
        //
        if (ButtonStyler.isFlatLafActive()) {
            // Set before any menu is created, because UIManager defaults are read when a
            // component's UI is installed; menus built earlier would keep the old border.
            UIManager.put("PopupMenu.border",
                        BorderFactory.createLineBorder(Color.black, 1));
        }

		JScrollPane scroller;
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("fill"));
		
		// The menu listeners reach frame.mainPanel.programPanel only when clicked, so this field
		// must be assigned before the menu bar can be used.
		mainPanel = new MainPanel(frame);
		
		// Settings keeps this same MainPanel instance under sipStack, so code reading Settings
		// works on the panel shown here.
		Settings.getInstance().sipStack = mainPanel;
		panel.add(mainPanel, "grow");
			
		scroller = new JScrollPane(panel);
		scroller.setBorder(null);
		
		// Header banner with the application name and version above the main panel.
        //
        frame.getContentPane().add(
            new HeaderBannerPanel(AppInfo.appName,
                "Version " + AppInfo.appVersion + "  \u00b7  SIP  \u00b7  RTP  \u00b7  Video"), BorderLayout.NORTH);
            
		// CENTER takes all the space the NORTH banner leaves, so resizing the frame resizes the
		// scroll pane, not the banner.
		frame.getContentPane().add(scroller, BorderLayout.CENTER);
				
        final JMenuBar frameMenuBar = new JMenuBar();
        
        JMenu fileMenu = new JMenu();
        JMenuItem loadScenarioMenuItem = new JMenuItem();
        JMenuItem loadValuesMenuItem = new JMenuItem();
        
        saveAsMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        
        JMenuItem exitMenuItem = new JMenuItem();
        
        JMenu editMenu = new JMenu();
        JMenuItem findMenuItem = new JMenuItem();
        
        JMenu blankMenu = new JMenu();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();

        // Closing the window from its title bar ends the JVM; the Exit menu item goes through
        // dispose instead.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(true);

        fileMenu.setText("File");
        styleMenu(fileMenu);

        // Accelerators are Ctrl+O load scenario, Ctrl+W load values, Ctrl+S save and Ctrl+F find;
        // Save Scenario As has none.
        loadScenarioMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        loadScenarioMenuItem.setEnabled(true);
        loadScenarioMenuItem.setText("Load Scenario");
        loadScenarioMenuItem.addActionListener(new LoadScenarioListener(frame));
        
        fileMenu.add(loadScenarioMenuItem);

        loadValuesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
        loadValuesMenuItem.setText("Load Values");
        loadValuesMenuItem.addActionListener(new LoadValuesListener(frame));
        
        fileMenu.add(loadValuesMenuItem);

        fileMenu.getPopupMenu().addSeparator();

        saveAsMenuItem.setText("Save Scenario As");
        saveAsMenuItem.addActionListener(new SaveScenarioAsListener(frame));
        fileMenu.add(saveAsMenuItem);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        saveMenuItem.setText("Save Scenario");
        saveMenuItem.addActionListener(new SaveScenarioListener(frame));
        fileMenu.add(saveMenuItem);

        fileMenu.addSeparator();

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ExitListener(frame));

        fileMenu.add(exitMenuItem);

        frameMenuBar.add(fileMenu);

        editMenu.setText("Edit");
        styleMenu(editMenu);

        findMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        findMenuItem.setText("Find & Replace");
        findMenuItem.addActionListener(new FindReplaceListener(frame));

        editMenu.add(findMenuItem);

        frameMenuBar.add(editMenu);
        // An untitled menu with no items sits between Edit and the Tools menu.
        frameMenuBar.add(blankMenu);
        frameMenuBar.add(new ToolsMenu(frame));
        frameMenuBar.add(new OptionsMenu(frame));

        helpMenu.setText("Help");
        styleMenu(helpMenu);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new AboutListener(frame));

        // Extra Help menu items are rebuilt each time the menu is opened.
        final List helpMenuItems = new ArrayList();
        // The listener keeps this same list across openings so it can remove the items it inserted
        // last time before adding fresh ones.
        helpMenu.addMenuListener(new HelpMenuListener(frame, helpMenuItems, helpMenu));

        // Items the listener inserts go at index 0 upward, so they land above Save Diagnostics,
        // the separator and About.
        helpMenu.add(new SaveDiagnosticsMenuItem(frame));

        helpMenu.addSeparator();

        helpMenu.add(aboutMenuItem);

        frameMenuBar.add(helpMenu);

        frame.setJMenuBar(frameMenuBar);
		// Packed after the menu bar is attached so the preferred size includes it.
		frame.pack();
        
		frame.addWindowListener(new MainWindowListener(frame));

		applyIcons(this);
		
		session = null;

		// saving starts out disabled
		saveAsMenuItem.setEnabled(false);
		saveMenuItem.setEnabled(false);
		
		// put myself in the middle of the screen...
		setLocationRelativeTo(null);
	}

    // Sets the window icons and, where supported, the taskbar icon (the last, largest image).

    static public void applyIcons(final Window window) {
        List<Image> iconList = new ArrayList<Image>();
        try {
            // If the first read throws, the second is skipped and the list stays empty; if only
            // the second throws, the single small image serves both window and taskbar.
            iconList.add(ImageIO.read(MainFrame.class.getResource("/Icons/Spy.png")));
            iconList.add(ImageIO.read(MainFrame.class.getResource("/Icons/Spy_512.png")));
        } catch (final IOException ioException) {
            SipLogger.logException(ioException);
        }

        if (iconList.isEmpty())
            return;

        window.setIconImages(iconList);

        // Both checks are needed: a platform can have a taskbar yet not allow its icon to be set,
        // and setIconImage then throws UnsupportedOperationException.
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
            Taskbar.getTaskbar().setIconImage(iconList.get(iconList.size() - 1));    // largest image
    }

    /**
     * Used for the File, Edit and Help menus; under the system look the popup keeps whatever
     * border UIManager gives it.
     */
    static public void styleMenu(final JMenu menu) {

        // Without the system look and feel, give the drop-down menu an etched border.
        if (ButtonStyler.isFlatLafActive()) {
            menu.getPopupMenu().setBorder(BorderFactory.createEtchedBorder());
        }
    }

    /** Lets the user pick a values file and loads it */
    final void loadValues() {
        final JFileChooser chooser;
        int result;
        
        String startDir = Settings.getInstance().valuesDirectory;
        // Falls back to the working directory when no values location is remembered or it no
        // longer exists.
        if ((startDir == null) || !new File(startDir).exists())
            startDir = "./";
        
        chooser = new JFileChooser(startDir);
        chooser.setDialogTitle("Select a values file");
        
        result = chooser.showOpenDialog(this);
        // Cancel and error both return here with no change to settings.
        if (result != JFileChooser.APPROVE_OPTION)
            return;
        
        final String valuesPath = chooser.getSelectedFile().getPath();
        // A failed load stops before anything is recorded, so the remembered location still points
        // at the last file that loaded.
        if (!FieldValues.load(valuesPath)) {
            ErrorDialogs.showErrorText("The values file " + valuesPath + " could not be loaded. See SIPInspector.log.", "Load Values");
            return;
        }
        // The stored value is the selected file's relative path, not its directory; the next call
        // starts the chooser from it and saveSettings writes it under valuesPath.
        final String path = FieldValues.relativePath(chooser.getSelectedFile());
        
        // remember the loaded values file
        SipVariableRegistry.putVariable("valuesPath", path);
        Settings.getInstance().valuesDirectory = path;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Always records the version; every other key is written only when a local address is set.
     * Numbers become strings, e.g. localPort 5060 becomes "5060" and callsPerSecond 2.5 becomes
     * "2.5".
     */
    public static void saveSettings() {
        PreferencesHolder preferences = new PreferencesHolder(Preferences.userRoot());
        preferences.values.put("version", AppInfo.appVersion);

        if (Settings.getInstance().localAddress != null) {

            String temp;

            temp = Settings.getInstance().localAddress.getHostAddress();
            if (temp != null) {
                preferences.values.put("localIPAddress", temp);
            }

            preferences.values.put("localPort", Integer.toString(Settings.getInstance().localPort));

            // clientMode is stored as the words enabled or disabled rather than true or false.
            if (Settings.getInstance().clientMode) {
                temp = "enabled";
            } else {
                temp = "disabled";
            }
            preferences.values.put("remoteServerFlag", temp);

            temp = SipVariableRegistry.transportName(Settings.getInstance().transport);
            preferences.values.put("transport", temp);

            preferences.values.put("remoteServerURL", Settings.getInstance().remoteHost);
            preferences.values.put("remotePort", Integer.toString(Settings.getInstance().remotePort));

            preferences.values.put("fromUsername", Settings.getInstance().fromUsername);
            preferences.values.put("toUsername", Settings.getInstance().toUsername);
            preferences.values.put("authUsername", Settings.getInstance().userName);
            preferences.values.put("authPassword", Settings.getInstance().password);

            preferences.values.put("RTPPort", Integer.toString(Settings.getInstance().mediaPort));
            preferences.values.put("callsPerSec", Float.toString(Settings.getInstance().callsPerSecond));
            preferences.values.put("totalCalls", Integer.toString(Settings.getInstance().totalCalls));
            preferences.values.put("maxConcurrCalls", Integer.toString(Settings.getInstance().maxConcurrent));

            // The scenario path, values path and remote RTP address get a key only when they are
            // non-null.
            if (Settings.getInstance().scenarioPath != null) {
                preferences.values.put("scenarioPath", Settings.getInstance().scenarioPath);
            }

            if (Settings.getInstance().valuesDirectory != null) {
                preferences.values.put("valuesPath", Settings.getInstance().valuesDirectory);
            }

            // ipVersion is chosen from logEnabled: true gives IP4, false gives IP6.
            if (Settings.getInstance().logEnabled) {
                temp = "IP4";
            } else {
                temp = "IP6";
            }

            preferences.values.put("ipVersion", temp);


            if (Settings.getInstance().remoteRtpAddress != null) {
                temp = Settings.getInstance().remoteRtpAddress.getHostAddress();
                preferences.values.put("RTP_Remote_Address", temp);
            }
            preferences.values.put("RTP_Remote_Port", Integer.toString(Settings.getInstance().remoteRtpPort));

            // Add the logging level to the storage hash.
            preferences.values.put("loggingLevel", SipLogger.levelName());
        }

    }

}
