/*
 * Shows a live table of the scenario entries during a SIP run and drives the run's lifecycle.
 * Start, stop, close and window close all go through stopThreads and startThreads. These own four
 * worker threads plus the RTP senders kept in rtpSenders, and each run gets a fresh CallDatabase
 * in callStats. Changed entries are marked through markChanged in a concurrent set, and a 250
 * ms Swing timer copies their counts into the table on the event thread. The reportSaved and
 * logWritten flags make sure the report and the log are written once per run, by whichever of
 * stop, finish, close or window-closed comes first.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.table.DefaultTableModel;
import net.miginfocom.swing.MigLayout;

/**
 * The scenario screen: a table of the scenario entries with their expected and unexpected message counts,
 * and buttons to start, stop, hide and close the run, save its report and open the call flow and checks views.
 */
public final class ScenarioScreen
        extends JDialog
        implements CallHost {

    ScenarioPanel mainWindow;

    private EntryRegistry entryRegistry;

    /**
     * Replaced by a new instance on every start or reset, so code that must follow the current run
     * reads this field each time rather than keeping the old object.
     */
    public CallDatabase callStats;

    private JButton closeButton;

    private PacketReceiver packetReceiver;

    private CallMaintainer callMaintainer;

    private PauseScheduler pauseScheduler;

    private CallGenerator callGenerator;

    private SipTransport transport;

    /**
     * Raw vector of the RtpSender threads made by getTransportFor; Vector methods are
     * synchronized, and stopCallThreads stops and empties it.
     */
    private Vector rtpSenders;

    private JTable callTable;

    JLabel callsPerSecLabel;
/**
 * Entries whose counts changed since the last timer tick; a concurrent set so markChanged can
 * add while the timer drains it on the event thread, and an entry marked twice before a tick is
 * refreshed once.
 */
private final Set changedCalls = ConcurrentHashMap.newKeySet();
/**
 * A Swing timer, so its ticks run on the event thread; windowClosed stops it.
 */
Timer refreshTimer;

    private JButton hideButton;

    private ReportButton reportButton;

    private JButton startButton;

    private JButton stopButton;

    private JScrollPane tableScroll;

    JButton videoButton;

    private JButton callFlowButton;

    private JButton checksButton;

    private CallFlowDialog detailDialog;

    /**
     * Last checks count shown on the Checks button; starting at -1, which differs from the 0 used
     * when checks are off, makes the first tick always set the label.
     */
    private long lastChecks = -1;

/**
 * Set once this run's report is saved; startThreads clears it, so each run saves at most one
 * automatic report.
 */
private boolean reportSaved;

/**
 * False until the first startThreads, so closing a screen whose run never started saves no report.
 */
private boolean runStarted;

    /**
 * Builds the dialog for the given scenario panel.
 */
public ScenarioScreen(ScenarioPanel mainWindow) {
    this.mainWindow = mainWindow;
    
    setLayout(new MigLayout("fill", "[grow]", "[grow] []"));
    tableScroll = new JScrollPane();
    add(tableScroll, "grow, wrap");
    callTable = new JTable();
    callTable.setBackground(UIManager.getDefaults().getColor("EditorPane.disabledBackground"));
    callTable.setFont(new Font("Courier New", Font.PLAIN, 12));
    // Columns are the entry's header line, the execution count under Exp, the attempt count under
    // Unexp, and the occurrence text; the model fixes their classes and allows no editing.
    callTable.setModel(new CallTableModel(this, new Object[][]{}, new String[]{"Entry", "Exp", "Unexp", "Unexp msgs"}));
    callTable.setShowHorizontalLines(false);
    callTable.setShowVerticalLines(false);
    callTable.getColumnModel().getColumn(0).setPreferredWidth(250);
    callTable.getColumnModel().getColumn(1).setPreferredWidth(50);
    callTable.getColumnModel().getColumn(2).setPreferredWidth(50);
    callTable.getColumnModel().getColumn(3).setPreferredWidth(150);
    // Only the last column gets the tooltip renderer, right-aligned, so long occurrence text can
    // be read in full on hover.
    TooltipCellRenderer tooltipRenderer = new TooltipCellRenderer(this);
    tooltipRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    callTable.getColumnModel().getColumn(3).setCellRenderer(tooltipRenderer);
    tableScroll.setViewportView(callTable);

    stopButton = ButtonStyler.dangerButton(new JButton("Stop"));
    stopButton.addActionListener(new StopListener(this));
    JPanel buttonRow = new JPanel(new MigLayout("fill, insets 0"));
    buttonRow.add(stopButton, "pushx");
    
    startButton = ButtonStyler.primaryButton(new JButton("Start"));
    // Start stays disabled until setStoppedState runs at the end of a run.
    startButton.setEnabled(false);
    startButton.addActionListener(new StartListener(this));
    buttonRow.add(startButton, "left, pushx");
    
    callsPerSecLabel = new JLabel();
    buttonRow.add(callsPerSecLabel, "pushx");

    hideButton = new JButton("Hide");
    hideButton.addActionListener(new HideListener(this));
    buttonRow.add(hideButton, "left, pushx");
    
    videoButton = new JButton("Video");
    videoButton.setToolTipText("Show the video in a window of its own");
    videoButton.addActionListener(new VideoListener(this));
    // Visible only when video is on in the settings; windowActivated reads the setting again on
    // each activation.
    videoButton.setVisible(Settings.getInstance().videoOn);
    buttonRow.add(videoButton, "left, pushx");

    closeButton = new JButton("Close");
    closeButton.addActionListener(new CloseListener(this));

    reportButton = new ReportButton(this, "Report...");
    reportButton.setToolTipText("Save the run report");
    // Lets the user pick a file and format, then writes the current run's summary; the writer is
    // chosen from the final file extension, not from the selected filter.
    reportButton.addActionListener(evt -> {
        // Default file name taken from the scenario
        String scenarioName = this.mainWindow.scenarioReader.currentName(this.mainWindow.scenarioFiles);
        // The default base is the scenario file name without its last extension: "calls/uac.xml"
        // gives "uac", and "a.tar.gz" gives "a.tar". With no scenario the base is "run".
        String base = (scenarioName == null) ? "run" : new File(scenarioName).getName().replaceFirst("\\.[^.]*$", "");
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setDialogTitle("Save the run report");
        FileNameExtensionFilter htmlFilter = new FileNameExtensionFilter("HTML page (*.html)", "html", "htm");
        FileNameExtensionFilter csvFilter = new FileNameExtensionFilter("CSV (*.csv)", "csv");
	        FileNameExtensionFilter xmlFilter = new FileNameExtensionFilter("JUnit XML (*.xml)", "xml");
	        chooser.addChoosableFileFilter(htmlFilter);
	        chooser.addChoosableFileFilter(csvFilter);
	        chooser.addChoosableFileFilter(xmlFilter);
        chooser.setFileFilter(htmlFilter);
        chooser.setSelectedFile(new File(base + "_report.html"));
	        // Keep the file name and extension in sync: switching the "Files of type"
	        // filter swaps the extension of whatever name the user has already typed
	        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, changeEvent -> {
	            String ext = extensionFor(chooser.getFileFilter(), csvFilter, xmlFilter, htmlFilter);
	            // Prefer the name typed in the field over the selected file
	            String typed = (chooser.getUI() instanceof BasicFileChooserUI)
	                ? ((BasicFileChooserUI) chooser.getUI()).getFileName()
	                : (chooser.getSelectedFile() == null ? null : chooser.getSelectedFile().getName());
	            // Nothing is renamed when the filter is not one of the three report filters, or
	            // when no name is typed.
	            if (ext == null || typed == null || typed.trim().isEmpty()) {
	                return;
	            }
	            String renamed = ReportWriter.replaceExtension(typed.trim(), ext);
	            // Deferred with invokeLater so the new name, in the current directory, is set
	            // after the chooser has handled the filter change.
	            SwingUtilities.invokeLater(() -> chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), renamed)));
	        });
	        // Cancelling or closing the chooser writes nothing.
	        if (chooser.showSaveDialog(ScenarioScreen.this) != JFileChooser.APPROVE_OPTION) {
	            return;
	        }
	        File target = chooser.getSelectedFile();
	        // A name without a recognised report extension gets the selected filter's extension,
	        // or .html for any other filter; "uac_run" with the CSV filter becomes "uac_run.csv".
	        if (!ReportWriter.isReportFile(target.getName())) {
	            String ext = extensionFor(chooser.getFileFilter(), csvFilter, xmlFilter, htmlFilter);
            target = new File(target.getPath() + (ext != null ? ext : ".html"));
        }
        // An existing file is replaced only after explicit confirmation; any answer other than OK
        // aborts without writing.
        if (target.exists() && JOptionPane.showConfirmDialog(ScenarioScreen.this,
                target.getName() + " exists. Replace it?", "Run report", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        target.delete();
        int startedCount = callStats.startedCount.get();
        int activeCount = callStats.activeCount.get();
        CallStatsSnapshot summary = ReportWriter.summarize(callStats);
	        String path = target.getPath();
	        String reportScenario = scenarioName;
	        // Lowercased with Locale.ROOT so the test does not depend on the default locale:
	        // ".XML" gives JUnit XML, ".csv" gives CSV, and every other name, ".htm" included,
	        // gives HTML.
	        String format = path.toLowerCase(Locale.ROOT).endsWith(".xml") ? "JUnit XML"
	                : (path.toLowerCase(Locale.ROOT).endsWith(".csv") ? "CSV" : "HTML");
	        if (format.equals("JUnit XML")) {
	            ReportWriter.writeJUnit(path, reportScenario, startedCount, activeCount, summary);
	        } else if (format.equals("CSV")) {
	            ReportWriter.writeCsv(path, reportScenario, startedCount, activeCount, summary);
	        } else {
	            ReportWriter.writeHtml(path, reportScenario, startedCount, activeCount, summary);
	        }
        // The writers return nothing here, so success is judged by whether the target now exists
        // as a regular file.
        if (target.isFile()) {
            JOptionPane.showMessageDialog(ScenarioScreen.this, format + " report written to\n" + target.getAbsolutePath(),
                    "Run report", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(ScenarioScreen.this, "The report could not be written to\n"
                    + target.getAbsolutePath() + "\n(see SIPInspector.log)", "Run report", JOptionPane.ERROR_MESSAGE);
        }
    });
    buttonRow.add(reportButton, "left, pushx");

    // Diagnostic views: the call flow and the checks found so far
    callFlowButton = new JButton("Call Flow");
    callFlowButton.setToolTipText("The messages of a call as a ladder diagram, live while the run goes on");
    // Both buttons open the same detail dialog and differ only in the tab they select.
    callFlowButton.addActionListener(clickEvent -> showTab(false));
    buttonRow.add(callFlowButton, "left, pushx");
    checksButton = new JButton("Checks");
    checksButton.setToolTipText("What the SIP/SDP checks of the messages found (warnings)");
    checksButton.addActionListener(clickEvent -> showTab(true));
    buttonRow.add(checksButton, "left, pushx");

    buttonRow.add(closeButton, "right");
    add(buttonRow, "growx");

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Scenario screen - " + this.mainWindow.scenarioReader.currentName(this.mainWindow.scenarioFiles));
    setResizable(true);
    this.addWindowListener(new ScenarioWindowListener(this));

    // Pack with a sample rate text so the room for the rate label is included
    callsPerSecLabel.setText("calls/sec: 000.00");
    callsPerSecLabel.setVisible(true);
    pack();
    callsPerSecLabel.setText("");
    callsPerSecLabel.setVisible(false);
    // After the pack, fitToContent only grows the window where the content's minimum size needs
    // more room.
    fitToContent();
    MainFrame.applyIcons(this);
    // One row per entry, added after the entries' counts are reset.
    addCallRows();
    // Refresh the rows of changed entries on timer
    this.refreshTimer = new Timer(250, actionEvent -> {
        // Only rows of marked entries are touched; remove returns true just for marked entries, so
        // each mark is used once, and an entry marked again after its row was written waits for
        // the next tick.
        if (!changedCalls.isEmpty()) {
            int rows = EntryRegistry.countEntries();
            for (int i = 0; i < rows; i++) {
                ScenarioEntry entry = EntryRegistry.getEntry(i);
                if (changedCalls.remove(entry)) {
                    // Row i is entry i because addCallRows adds rows in registry order; columns 1,
                    // 2 and 3 follow the model's column order.
                    callTable.getModel().setValueAt(entry.executionCount.get(), i, 1);
                    callTable.getModel().setValueAt(entry.attemptCount.get(), i, 2);
                    callTable.getModel().setValueAt(entry.describeOccurrences(), i, 3);
                }
            }
        }
        // Whenever the number of checks found changes, show it by the Checks button
        if (checksButton != null) {
            // With checks off the count is taken as 0, so the button reads plain "Checks" in the
            // default colour.
            long checks = SipSdpChecker.isEnabled() ? SipSdpChecker.getProblemCount() : 0L;
            // Text and colour change only when the count differs from the one shown; going from 0
            // to 3 sets "Checks (3)" in a fixed highlight colour.
            if (checks != lastChecks) {
                lastChecks = checks;
                checksButton.setText(checks == 0L ? "Checks" : "Checks (" + checks + ")");
                checksButton.setForeground(checks == 0L
                        ? UIManager.getColor("Button.foreground") : new Color(229, 72, 77));
            }
        }
    });
    refreshTimer.start();

    // transport is the session transport of the main frame, which stopThreads later closes.
    entryRegistry = mainWindow.messageStore;
    transport = this.mainWindow.mainFrame.session;
    // callGenerator stays null until startThreads, and onAllCallsStarted treats that as no measured
    // rate.
    callStats = new CallDatabase(Settings.getInstance().checkCallId);
    callGenerator = null;

    // Clears the global log flag so the first finish, stop or close of this screen can write the
    // log.
    Settings.getInstance().logWritten = false;
    packetReceiver = null;
    callMaintainer = null;
    pauseScheduler = null;
    rtpSenders = new Vector();
    // Registers this screen as the global handler in Settings.
    Settings.getInstance().handler = this;
}

    /**
     * Show a tab of the detail dialog (the call flow ladder, or the found checks) - created the first
     * time, brought to front afterwards.
     */
    private void showTab(boolean checksTab) {
        // A disposed dialog is no longer displayable, so after closeDetailDialog or a user close a
        // new one is built; the supplier reads callStats on each call and so follows later runs.
        if (detailDialog == null || !detailDialog.isDisplayable()) {
            detailDialog = new CallFlowDialog(this, () -> callStats);
        }
        // Index 1 is the checks tab and 0 the call flow tab.
        detailDialog.tabs.setSelectedIndex(checksTab ? 1 : 0);
        detailDialog.setVisible(true);
        detailDialog.toFront();
    }

    /**
     * Close the detail dialog, if open.
     */
    final void closeDetailDialog() {
        if (detailDialog != null) {
            detailDialog.dispose();
            // Cleared so the next showTab builds a new dialog.
            detailDialog = null;
        }
    }

    /**
 * Stops the run, reloads the first scenario when several were given, writes the log if due and
 * closes the dialog.
 */
final void closeScenario() {
    // Threads stop first, so no worker changes the stats while the report is built from them.
    stopThreads();
    // Persist the run summary, if auto-save is on and not already done (no-op otherwise)
    saveRunReport();
    // With several scenario files, the panel is returned to the first file before the screen
    // closes.
    if ((mainWindow.scenarioFiles != null) && (mainWindow.scenarioFiles.length > 1)) {
        ScenarioFiles scenarioReader = mainWindow.scenarioReader;
        mainWindow.scenarioReader.currentIndex = 0;                         // Reset files controls
        StringBuilder scenarioBuffer = ScenarioFiles.readFile(scenarioReader.currentPath(mainWindow.scenarioFiles));
        // If the first file cannot be read, the tree and parse are left as they are, but the field
        // values are still reloaded.
        if (scenarioBuffer != null) {
            EntryRegistry messageStore = mainWindow.messageStore;
            EntryRegistry.rebuildEntries(mainWindow.messageTree);        // Rebuild tree
            mainWindow.startParse(scenarioBuffer.toString());
            Settings.getInstance().scenarioPath = scenarioReader.currentPath(mainWindow.scenarioFiles);
            mainWindow.setFileName(scenarioReader.currentName(mainWindow.scenarioFiles));
        }
        FieldValues.load(Settings.getInstance().valuesDirectory);
    }
    // The panel drops its reference to this screen, so checkAllCallsDone no longer stops these threads or
    // loads a next scenario through it.
    mainWindow.runScreen = null;
    callStats.clear();
    closeDetailDialog();
    // Write log file if option is set in preferences
    if (Settings.getInstance().scenarioLogging && !Settings.getInstance().logWritten) {
        Settings.getInstance().logWritten = true;
        EntryRegistry.writeLog(mainWindow.scenarioReader.currentName(mainWindow.scenarioFiles));
    }
    // dispose fires windowClosed, which stops the threads and tries the report and the log again;
    // the reportSaved and logWritten flags skip the repeated writes.
    dispose();
}



    /**
 * Grow the dialog so that the minimum size of its content always fits; never shrinks it.
 */
final void fitToContent() {
    // The content pane's minimum size plus the window insets: a 600x300 minimum with insets of 30
    // on top and 8 on the other sides gives 616x338.
    Dimension needed = getContentPane().getMinimumSize();
    Insets borders = getInsets();
    Dimension fit = new Dimension(needed.width + borders.left + borders.right,
            needed.height + borders.top + borders.bottom);
    setMinimumSize(fit);
    // Each side grows only where it is too small, so a 700x320 window becomes 700x338.
    if (getWidth() < fit.width || getHeight() < fit.height) {
        setSize(Math.max(getWidth(), fit.width), Math.max(getHeight(), fit.height));
    }
    revalidate();
}

    /**
     * Save the run report to the Reports folder once per started run, if auto-save is on.
     */
final synchronized void saveRunReport() {
    int still = this.callStats.activeCount.get();
    // Saves only when auto-save is on, a run has started and this run's report is unsaved; the
    // flag is set before writing, so a failed save is not retried during the same run.
    if (Settings.getInstance().autoSaveReports && this.runStarted && !this.reportSaved) {
        this.reportSaved = true;
        File saved = ReportWriter.saveHtmlReport(this.mainWindow.scenarioReader.currentName(this.mainWindow.scenarioFiles),
                this.callStats.startedCount.get(), still, ReportWriter.summarize(this.callStats));
        // A null result is treated as failure, and the error is shown once under the key
        // "report-save".
        if (saved == null) {
            ErrorDialogs.showErrorOnce("report-save",
                    "The run report could not be saved in the Reports folder (see SIPInspector.log).",
                    "Run report");
        }
    }
}

    /**
     * The extension of the selected report filter, or null for any other filter.
     */
    private static String extensionFor(FileFilter selected, FileFilter cs, FileFilter xs, FileFilter hs) {
        // Filters are compared by identity, so only the filter objects made for this chooser
        // match.
        if (selected == cs) return ".csv";
        if (selected == xs) return ".xml";
        if (selected == hs) return ".html";
        return null;
    }

    /**
 * Starts the SIP scenario run.
 */
final void startRun() {
    // Nothing starts unless the license dialog returns true.
    if (!LicenseDialogs.showLicenseDialog(this)) {
        return;
    }
    // The previous run's threads stop and its transport closes before anything is reset.
    stopThreads();
    FieldValues.restart();
    Settings.getInstance().logWritten = false;                   // Reset log-file flag
    int totalEntries = EntryRegistry.countEntries();
    // After the reset, every entry is marked changed so the next timer tick rewrites all rows with
    // the reset counts.
    EntryRegistry.resetEntries();
    for (int entryIndex = 0; entryIndex < totalEntries; entryIndex++) {
        this.markChanged(EntryRegistry.getEntry(entryIndex));
    }
    callStats = new CallDatabase(Settings.getInstance().checkCallId);
    // stopThreads closed the transport, so an initialised session is replaced with a new one and
    // transport follows it.
    if (mainWindow.mainFrame.session.initialized) {
        mainWindow.mainFrame.openTransport(); // to get a new session
        transport = mainWindow.mainFrame.session;
    }
    // The label stays hidden until stopRun shows the measured rate.
    callsPerSecLabel.setVisible(false);
    setRunningState();
    startThreads();
}


    /**
 * Stops the run, saves its report and log if due, and switches the buttons to the stopped state.
 */
final void stopRun() {
    stopThreads();
    callStats.clear();
    // Shows the generator's measured rate on the event thread, if there is one.
    onAllCallsStarted();
    // If report's not yet saved then save it
    saveRunReport();

    // Write log file if option is set in preferences
    if (Settings.getInstance().scenarioLogging && !Settings.getInstance().logWritten) {
        Settings.getInstance().logWritten = true;
        EntryRegistry.writeLog(mainWindow.scenarioReader.currentName(mainWindow.scenarioFiles));
    }
    setStoppedState();
}

    /**
 * Stops and forgets all RTP senders and clears the RTP modes.
 */
private void stopCallThreads() {
    // Each sender is asked to stop, then the vector is emptied, so getTransport finds no stopped
    // sender.
    for (RtpSender sender : (Vector<RtpSender>) rtpSenders) {
        sender.stopSending();
    }
    rtpSenders.clear();
    // Set to an empty set of RTP modes, not to null.
    Settings.getInstance().rtpModes = EnumSet.noneOf(RtpMode.class);
}

    /**
     * Checks whether the run has finished: in client mode, once the call limit is reached and no call
     * is active. Then the buttons are reset, the log and report are written if due, the run threads
     * are stopped and the next scenario, if any, is loaded.
     * @return whether the run has finished.
     */
    @Override
	public final boolean checkAllCallsDone() {
    // All three must hold: client mode, the call limit reached and no call active; otherwise
    // nothing happens and false is returned.
    if (Settings.getInstance().clientMode && callStats.isLimitReached() && callStats.isIdle()) {
        // Queued with invokeLater so the buttons change on the event thread, whatever thread calls
        // this method.
        SwingUtilities.invokeLater(new EnableStartButton(this));
        if (Settings.getInstance().scenarioLogging && !Settings.getInstance().logWritten) {
            Settings.getInstance().logWritten = true;
            EntryRegistry.writeLog(mainWindow.scenarioReader.currentName(mainWindow.scenarioFiles));
        }
        saveRunReport();
        // The screen stopped is the one the panel currently refers to, which need not be this one;
        // when that reference is null, nothing is stopped and no next scenario is loaded.
        ScenarioPanel at = mainWindow;
        if (at.runScreen != null) {
            ScenarioScreen screen = at.runScreen;

            // These are the steps of stopThreads, except that the transport is not closed and
            // nothing is logged.
            screen.packetReceiver.requestStop();
            screen.callGenerator.requestStop();
            screen.callMaintainer.stopRequested = true;
            screen.pauseScheduler.requestStop();
            screen.stopCallThreads();
            Settings.getInstance().loader = null;
            screen.callStats.clear();

            // loadNext gives the next scenario text, or null when there is no next scenario.
            StringBuilder scenarioBuffer = at.scenarioReader.loadNext(at.scenarioFiles);
            if (scenarioBuffer != null) {
                // The stops above interrupt the receiver and the generator, and one of them may be
                // this thread: its flag is cleared so that the wait below is not cut short.
                Thread.interrupted();
                try {
                    // invokeAndWait blocks until the panel has been updated on the event thread; a
                    // failure is shown and logged, and true is still returned.
                    SwingUtilities.invokeAndWait(new StatusUpdateTask(at, scenarioBuffer));
                } catch (Exception err) {
                    ErrorDialogs.showError(err, "Trouble loading scenario");
                    SipLogger.logException(err);
                }
            }
        }
        // True on every call while the conditions hold; the report and log flags stop repeated
        // calls from writing again.
        return true;
    }
    return false;
}


/**
 * Enables Start and disables Stop.
 */
public final void setStoppedState() {
    stopButton.setEnabled(false);
    startButton.setEnabled(true);
}



    /**
     * Returns the call table.
     * @return the call table.
     */
    @Override
	public final CallDatabase getCallTable() {
    // Returns the stats of the current run, not the JTable.
    return callStats;
}


    /**
     * Returns the call generator of the run.
     * @return the call generator of the run.
     */
    @Override
	public final CallGenerator getCallGenerator() {
    // Null before the first start.
    return callGenerator;
}

    /**
     * Returns the RTP sender threads.
     * @return the RTP sender threads.
     */
    @Override
	public final Vector getSockets() {
    // The live vector, not a copy: callers see later additions and the clearing done by
    // stopCallThreads.
    return rtpSenders;
}

    /**
     * Returns the transport of the run.
     * @return the transport of the run.
     */
    @Override
	public final SipTransport getReceiverSlot() {
    return transport;
}

    /**
     * Returns the running RTP sender whose source matches.
     * @param source the source name, matched exactly for built-in sources, else as part of the name
     * @return the matching RTP sender, or null.
     */
    @Override
	public final RtpSender getTransport(String source) {
    // Built-in sources must match the whole name, ignoring case; any other source matches a name
    // that contains it, ignoring case, so "cam" finds "USB Camera". The first match in start order
    // wins.
    for (RtpSender sender : (Vector<RtpSender>) rtpSenders) {
        if (RtpSender.isBuiltinSource(source) ? sender.sourceName.equalsIgnoreCase(source)
                : sender.sourceName.toLowerCase().contains(source.toLowerCase())) {
            return sender;
        }
    }
    return null;
}



    /**
     * Adds rows in registry order, so table row i shows entry i, as the timer assumes.
     */
    private void addCallRows() {
    int entries = EntryRegistry.countEntries();
    EntryRegistry.resetEntries();
    for (int entryIndex = 0; entryIndex < entries; entryIndex++) {
        Object[] callRow = new Object[4];
        ScenarioEntry current = EntryRegistry.getEntry(entryIndex);
        callRow[0] = current.getHeaderLine();
        callRow[1] = current.executionCount.get();
        callRow[2] = current.attemptCount.get();
        // The occurrence column starts empty and is filled on the entry's first refresh.
        callRow[3] = "";
        ((DefaultTableModel) (callTable.getModel())).addRow(callRow);
    }
}


    /**
     * Reset window values and start a new run.
     */
    public final void resetScreen() {
    // Pending marks are dropped first, since they belong to the old table's rows.
    changedCalls.clear();
    setTitle("Scenario screen - " + mainWindow.scenarioReader.currentName(mainWindow.scenarioFiles));
    DefaultTableModel model = (DefaultTableModel) callTable.getModel();
    // Rows are removed from the last one down, so no removal shifts a row that is still to be
    // removed.
    for (int rowIndex = model.getRowCount() - 1; rowIndex >= 0; rowIndex--) {
        model.removeRow(rowIndex);
    }
    FieldValues.restart();
    // A new run, so its log is still to be written, as in startRun.
    Settings.getInstance().logWritten = false;
    addCallRows();
    callStats = new CallDatabase(Settings.getInstance().checkCallId);
    callsPerSecLabel.setVisible(false);
    setRunningState();
    startThreads();
}

    /**
     * Removes the given client from every RTP sender.
     * @param callKey the client to remove
     */
    @Override
	public final void forgetCallKey(SrtpSession callKey) {
    synchronized (rtpSenders) {
        for (RtpSender sender : (Vector<RtpSender>) rtpSenders) {
            sender.removeClient(callKey);
        }
    }
}


    /**
 * Enables Stop and disables Start.
 */
private void setRunningState() {
    stopButton.setEnabled(true);
    startButton.setEnabled(false);
}

    /**
     * Starts a new RTP sender for the given source and keeps track of it.
     * @param source the source of the sender
     * @return the started RTP sender.
     */
    @Override
	public final RtpSender getTransportFor(String source) {
    // Every call starts a new sender; no sender is reused, even for a source that already has one.
    RtpSender sender = new RtpSender(transport, source);
    // 10 is Thread.MAX_PRIORITY.
    sender.setPriority(10);
    sender.start();
    // Tracked so that stopCallThreads stops it and getTransport can find it.
    rtpSenders.add(sender);
    return sender;
}


    /**
 * Resets the run state and starts the receiver, maintainer, scheduler and generator threads.
 */
public final void startThreads() {
    setRunningState();
    // Global stats and session memory are reset before any thread starts.
    CallStats.reset();
    CallSession.resetSession();
    
	EntryRegistry.refreshEntryArray();
    // In a new run the report is unsaved, and runStarted lets saveRunReport save it.
    reportSaved = false;
    runStarted = true;
    ErrorDialogs.clearShownErrors();
    SipLogger.logInfo("Run starts: " + Settings.getInstance().describe());
    
    // The generator starts last, after the receiver, the maintainer and the scheduler are running.
    packetReceiver = new PacketReceiver(this);
    packetReceiver.start();

    callMaintainer = new CallMaintainer(this);
    callMaintainer.start();

    pauseScheduler = new PauseScheduler(this);
    pauseScheduler.start();

    callGenerator = new CallGenerator(this);
    callGenerator.start();
}

    // Stops the run threads and the RTP senders and closes the transport.
public final void stopThreads() {
    // The counts are logged before callStats is cleared at the end.
    SipLogger.logInfo("Run stops: calls started " + callStats.startedCount.get()
            + ", still active " + callStats.activeCount.get());
    packetReceiver.requestStop();
    callGenerator.requestStop();

    // The maintainer is stopped through its flag, the other threads through requestStop.
    callMaintainer.stopRequested = true;
    pauseScheduler.requestStop();
    stopCallThreads();
    // The transport is closed here, so startRun takes a new session before starting again.
    transport.close();
    Settings.getInstance().loader = null;
    callStats.clear();
}

    /**
     * Shows the measured call rate, if there is one.
     */
    @Override
	public final void onAllCallsStarted() {
    double currentRate = (callGenerator == null) ? -1 : callGenerator.measuredRate();
    // A negative rate is never shown.
    if (currentRate < 0) {
        return;
    }
    SwingUtilities.invokeLater(new CallsPerSecondUpdater(this, currentRate));
}


    /**
     * Marks a scenario entry as changed, so that its row is refreshed on the next timer tick.
     * @param entry scenario entry.
     */
    @Override
	public final void markChanged(ScenarioEntry entry) {
    // Only marks the entry; the table changes on the next timer tick.
    changedCalls.add(entry);
}

}
