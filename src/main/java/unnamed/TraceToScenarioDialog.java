/*
 * Builds a modal Swing window that reads a capture in the background, lists its SIP endpoints and,
 * once one is picked, lists that endpoint's dialogs and the pauses a generated scenario would
 * keep. Selecting an endpoint fills the dialog table from SipScenarioBuilder.findDialogs. Later
 * changes to the dialog checkboxes, combos, spinner or options call refreshPauseTable, which runs
 * SipScenarioBuilder.generateScenario with options from buildOptions only to list the pauses.
 * Convert runs generateScenario again with the chosen pauses and file names, asks before replacing
 * files, and hands the result to ScenarioWriter. Several lists stay parallel to table rows by
 * index (endpointIds, dialogs, pauseKeys and pauseEnabled), and the updating flag keeps bulk edits
 * from refreshing once per cell.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import net.miginfocom.swing.MigLayout;

/**
 * Turns the SIP messages of one endpoint of a Wireshark capture into a scenario file,
 * optionally with the RTP it sent written to pcap files.
 */
@SuppressWarnings("unchecked")
public final class TraceToScenarioDialog extends JDialog {
    // ----- controls -----
    private final JTextField captureField = new JTextField(46);
    /**
     * Package-visible, so other classes in the package can reach it. It starts as a single space,
     * which gives the label a text height before any status is shown.
     */
    final JLabel statusLabel = new JLabel(" ");
    /**
     * Indeterminate bar that starts hidden; the capture browse action shows it when reading
     * starts.
     */
    final JProgressBar progressBar = new JProgressBar();
    /**
     * Rows are appended in loadCapture in the same order as endpointIds, so a row index finds its
     * address there.
     */
    private final NonEditableTableModel endpointModel = new NonEditableTableModel(this,
            new Object[]{"Endpoint (MAC or IP)", "IP addresses", "SIP sent", "SIP received", "RTP streams sent"});
    private final JTable endpointTable = new JTable(this.endpointModel);
    /**
     * The first four columns hold Booleans and are the only ones whose edits refresh the pause
     * table. Column 5 holds the string "client" or "server", which buildOptions compares by value.
     */
    private final EditableTableModel dialogModel = new EditableTableModel(this,
            new Object[]{"Use", "Keep IDs", "Include forks", "Include refs", "Start (s)", "Role", "Dialog", "Outcome",
                    "Messages", "Length (s)", "Notes"});
    /**
     * Package-visible like statusLabel, so other classes in the package can reach the table.
     */
    final TooltipTable dialogTable = new TooltipTable(this, this.dialogModel);
    /**
     * Same order and length as the rows of dialogModel: row i describes dialogs.get(i), which
     * selectedDialogs, buildOptions and the select buttons rely on.
     */
    final List<CapturedCallFlow> dialogs = new ArrayList<>();
    /**
     * True while the code itself fills or rewrites dialogModel. The model listener then skips
     * refreshPauseTable for each cell change, and the caller refreshes once at the end.
     */
    private boolean updating;
    /**
     * buildOptions maps index 0 to RoleMode.AUTO, 1 to CLIENT and 2 to SERVER.
     */
    private final JComboBox<String> directionCombo = new JComboBox<>(
            new String[]{"Type: from the first dialog", "Type: client", "Type: server"});
    /**
     * Index 1 maps to CaptureMode.CAPTURE and anything else to BY_DIALOG. The NOTIFY box is
     * enabled only for index 0.
     */
    private final JComboBox<String> orderCombo = new JComboBox<>(
            new String[]{"Order: by dialog (for Check Call-ID)",
                    "Order: as captured (for Don't check Call-ID)"});
    private final JCheckBox notifyCheck = new JCheckBox(
            "Accept a NOTIFY before or after the response to its SUBSCRIBE", true);
    /**
     * Milliseconds. The value starts at 500 and runs from 1 to 3 600 000 in steps of 100; the
     * spinner is enabled only for the second timing mode.
     */
    private final JSpinner pauseSpinner = new JSpinner(new SpinnerNumberModel(500, 1, 3_600_000, 100));
    /**
     * buildOptions maps index 0 to RotationPolicy.EXACT, 1 to THRESHOLD (with the spinner value)
     * and 2 to NONE.
     */
    private final JComboBox<String> timingCombo = new JComboBox<>(
            new String[]{"Keep the timing of the capture exactly",
                    "Keep only waits of at least", "No timing: send as fast as possible"});
    /**
     * Column 0 is the per-step Boolean the user toggles. Column 2 holds the capture delay, clamped
     * to an int by refreshPauseTable.
     */
    private final SelectionTableModel pauseModel = new SelectionTableModel(this,
            new Object[]{"Keep pause", "Message or step", "Delay in capture (ms)"});
    private final JTable pauseTable = new JTable(this.pauseModel);
    /**
     * Key of each pause row, in row order. Convert pairs each key with that row's checkbox in
     * options.aliases.
     */
    private final List<String> pauseKeys = new ArrayList<>();
    /**
     * Per row, whether the All and None buttons may change it. Rows holding false keep the value
     * refreshPauseTable gave them.
     */
    final List<Boolean> pauseEnabled = new ArrayList<>();
    private final JCheckBox playOutCheck = new JCheckBox(
            "Let the RTP play out before the next step (for example the BYE)", true);
    private final JCheckBox writePcapCheck = new JCheckBox(
            "Write the RTP it sent to pcap files and play them", true);
    private final JCheckBox keywordsCheck = new JCheckBox(
            "Use [fromUsername] and [toUsername] instead of the numbers of the capture", false);
    private final JTextField scenarioFileField = new JTextField(46);
    /**
     * Starts as the "pcap" folder under the working folder; see the end of the constructor.
     */
    private final JTextField rtpFolderField = new JTextField(46);
    /**
     * Read-only text filled by loadCapture with the capture's notes and a warning when no endpoint
     * was found.
     */
    final JTextArea notesArea = new JTextArea(5, 60);
    final JButton convertButton = new JButton("Convert");


    // ----- state -----
    /**
     * The parsed trace. Null until a capture has been read.
     */
    CaptureResult capture;
    /**
     * Addresses of the listed endpoints, indexed like the endpoint table rows; selectedEndpoint
     * reads the selected row through it. Cleared when a new capture is chosen.
     */
    private List<String> endpointIds = new ArrayList<>();
    /**
     * Start folder for the file choosers. It is set to the working folder at construction and to
     * the folder of the last chosen capture afterwards.
     */
    private File captureDir;

    /**
     * Builds and wires every control, then wraps the finished content pane in a scroll pane and
     * sizes the window to fit the screen. No capture is read until the user picks one.
     */
    public TraceToScenarioDialog(Window owner) {
        // SIP scenario dialog modal
        super(owner, "Trace to Scenario", ModalityType.APPLICATION_MODAL);
        // closing the window disposes it
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // layout = how components are placed and sized
        // insets 6 = extra space from the window edges
        // wrap -> components are wrapped to a new row
        setLayout(new MigLayout("insets 6, gapy 3, wrap 1", "[grow, fill]", ""));

        add(new JLabel(
                "<html>Makes a scenario from the SIP messages of one endpoint of a Wireshark capture: "
                        + "what it sent is sent, what it received is waited for.</html>"));

        // CAPTURE FILE SECTION ------------------------------------
        add(new JLabel("Capture file"), "split 3");
        add(captureField, "growx");
        JButton browse = new JButton("Browse...");
        // Picking a capture clears every result of the previous one before the new load starts.
        // Convert stays disabled, and no stale endpoint or dialog can be used until loading
        // refills them.
        browse.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser(this.captureDir);
            chooser.setDialogTitle("Select a Wireshark capture");
            chooser.setFileFilter(
                    new FileNameExtensionFilter("Capture files (*.pcap, *.pcapng, *.cap)", "pcap", "pcapng",
                            "cap"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                this.captureDir = file.getParentFile(); // keep the same folder
                captureField.setText(file.getPath());
                this.convertButton.setEnabled(false);
                this.endpointModel.setRowCount(0);
                this.dialogModel.setRowCount(0); // dialog tables clear
                this.dialogs.clear();
                endpointIds.clear();
                this.capture = null;
                this.notesArea.setText("");
                this.statusLabel.setText("Reading " + file.getName() + " ...");
                this.progressBar.setVisible(true);
                // Reading runs in TraceLoader, started with execute(); this listener returns at
                // once with the progress bar showing.
                new TraceLoader(this, file).execute();
            }
        });

        add(browse);
        // status section --------------------------------
        add(this.statusLabel, "split 2, growx");
        this.progressBar.setVisible(false);
        this.progressBar.setIndeterminate(true);
        add(this.progressBar, "w 120!");

        // PANELS ----------------------------------------------
        // everything that divides into panels
        JPanel endpointsPanel = new JPanel(new MigLayout("insets 0, gapy 3, wrap 1", "[grow, fill]", ""));
        JPanel dialogsPanel = new JPanel(new MigLayout("insets 0, gapy 3, wrap 1", "[grow, fill]", ""));
        JPanel messagesPanel = new JPanel(new MigLayout("insets 0, gapy 3, wrap 1", "[grow, fill]", ""));
        // ENDPOINT TABLE
        endpointsPanel.add(new JLabel(
                "Who is SIP Inspector? Select the endpoint (MAC address, or IP address if the capture has none)."),
                "gaptop 2");
        // Single selection, because the dialog and pause lists are always built for exactly one
        // endpoint.
        this.endpointTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.endpointTable.setFillsViewportHeight(true);
        JScrollPane endpointScroll = new JScrollPane(this.endpointTable);
        endpointScroll.setPreferredSize(new Dimension(640, 70));
        endpointsPanel.add(endpointScroll, "grow, push");

        // when endpoint selected
        this.endpointTable.getSelectionModel().addListSelectionListener(event -> {
            // Selection events come in bursts while the user drags; only the final one rebuilds
            // the tables.
            if (!event.getValueIsAdjusting()) {
                this.updating = true; // updating = program, not the user
                // The clears run with updating set, so the row-removal events fired by setRowCount
                // do not each call refreshPauseTable.
                this.dialogModel.setRowCount(0);
                this.dialogs.clear();
                this.pauseModel.setRowCount(0);
                this.pauseKeys.clear();
                this.pauseEnabled.clear();
                // finds the selected endpoint
                String endpoint = selectedEndpoint();
                // With no capture or no selected row, the tables stay empty and Convert stays
                // disabled.
                if (this.capture == null || endpoint == null) {
                    this.updating = false;
                    this.convertButton.setEnabled(false);
                    return;
                }
                // start times are shown relative to the first message of the capture
                long captureStart = this.capture.messages.isEmpty() ? 0 : this.capture.messages.get(0).receivedTime;
                // whether any call starts inside the capture
                boolean emptySdpSeen = false;
                // Becomes true as soon as one dialog is invited without hasBody. This decides the
                // default of the Use column below.
                for (CapturedCallFlow dialogFlow : SipScenarioBuilder.findDialogs(this.capture, endpoint)) {
                    emptySdpSeen |= dialogFlow.invited && !dialogFlow.hasBody;
                }
                // add rows to the tables
                for (CapturedCallFlow dialogFlow : SipScenarioBuilder.findDialogs(this.capture, endpoint)) {
                    this.dialogs.add(dialogFlow);
                    // Client when the selected endpoint started the dialog. The value is shown in
                    // the Role column and read back by buildOptions for Keep IDs.
                    boolean client = dialogFlow.startedBy(endpoint);
                    List<String> notes = new ArrayList<>();
                    // Each flag of the dialog adds one note, and the notes are joined with ", " in
                    // the Notes column. The order of these checks is the order of the notes.
                    if (dialogFlow.hasBody) {
                        notes.add("started before the capture: the other side will not know it");
                    }
                    if (dialogFlow.flagged) {
                        notes.add("message cut off in the capture");
                    }
                    if (dialogFlow.challenged) {
                        notes.add("authentication");
                    }
                    if (dialogFlow.mediaChanged) {
                        notes.add("forked INVITE (branches are not independent)");
                    }
                    if (dialogFlow.transferred) {
                        notes.add("Replaces/Join reference may need updating");
                    }
                    // Singular or plural by count: 1 gives "overlaps 1 other dialog", 3 gives
                    // "overlaps 3 other dialogs".
                    if (dialogFlow.overlapCount > 0) {
                        notes.add("overlaps " + dialogFlow.overlapCount + " other dialog"
                                + (dialogFlow.overlapCount == 1 ? "" : "s"));
                    }
                    // the first other party, named by its most frequent label
                    for (String participant : dialogFlow.participants) {
                        // The selected endpoint itself is skipped, and the loop stops at the first
                        // other participant. A participant with no Endpoint entry, or with no
                        // labels, is shown by its raw identifier.
                        if (participant.equals(endpoint)) {
                            continue;
                        }
                        Endpoint ep = this.capture.endpoints.get(participant);
                        String label = participant;
                        if (ep != null && !ep.labelCounts.isEmpty()) {
                            String best = null;
                            int bestCount = -1;
                            for (Map.Entry<String, Integer> entry : ep.labelCounts.entrySet()) {
                                // Strict greater-than, so among labels with equal counts the first
                                // in the map's iteration order wins. With counts a=2, b=5, c=5
                                // iterated in that order, the label is b.
                                if (entry.getValue() > bestCount) {
                                    best = entry.getKey();
                                    bestCount = entry.getValue();
                                }
                            }
                            label = best;
                        }
                        notes.add("with " + label);
                        break;
                    }
                    // default = whether to use or not the dialog
                    boolean keepDialog = emptySdpSeen ? dialogFlow.invited && !dialogFlow.hasBody : !dialogFlow.hasBody;
                    // Default Use: when some call starts in the capture, only such calls are
                    // checked; otherwise every dialog without hasBody is. An invited dialog and a
                    // REGISTER, both without hasBody, give the call checked and the REGISTER not.
                    // Start is nanoseconds after the first message shown in seconds, so 1 500 000
                    // 000 gives "1.50". Length truncates to whole milliseconds first, so 2 346 789
                    // 000 ns gives 2346 ms and "2.35". A Call-ID over 22 characters shows its
                    // first 22 and "...".
                    this.dialogModel.addRow(new Object[]{
                            keepDialog,
                            false,
                            dialogFlow.mediaChanged,
                            dialogFlow.transferred,
                            String.format("%.2f", (dialogFlow.startTime - captureStart) / 1e9),
                            client ? "client" : "server",
                            dialogFlow.firstLine + "  " + (dialogFlow.callId.length() > 22
                                    ? dialogFlow.callId.substring(0, 22) + "..."
                                    : dialogFlow.callId),
                            dialogFlow.summary,
                            String.valueOf(dialogFlow.findMessages(endpoint).size()),
                            String.format("%.2f", (dialogFlow.endTime - dialogFlow.startTime) / 1_000_000 / 1000.0),
                            String.join(", ", notes)});
                }
                // changes from now on come from the user again
                this.updating = false;
                // Convert is enabled only when the endpoint has at least one dialog.
                // refreshPauseTable then lists the pauses for the default selection.
                this.convertButton.setEnabled(this.dialogModel.getRowCount() > 0);
                refreshPauseTable();
            }
        });


        // dialogs:
        JLabel dialogsHelp = new JLabel("Dialogs (one per Call-ID). Hover over a column title for what it does.");
        // This tip already starts with <html>, so wrapToolTips leaves it as written.
        dialogsHelp.setToolTipText("<html>Use includes or skips a dialog, including captures that start mid-dialog."
                + "<br>Keep IDs preserves Call-ID and tags."
                + "<br>Include forks replays the captured sequence; Include refs keeps Replaces/Join references."
                + "<br>Unchecking either skips that whole dialog.</html>");
        dialogsPanel.add(dialogsHelp, "gaptop 2");
        this.dialogTable.setFillsViewportHeight(true);
        this.dialogTable.setToolTipText("Hover over a dialog setting for details.");
        // The default header is replaced with a TooltipTableHeader built on the same column model.
        this.dialogTable.setTableHeader(new TooltipTableHeader(this, this.dialogTable.getColumnModel()));
        this.dialogTable.getTableHeader().setToolTipText("Hover over a dialog setting heading for details.");
        // Column indexes follow the order of the names given to dialogModel.
        this.dialogTable.getColumnModel().getColumn(0).setPreferredWidth(40);   // use
        this.dialogTable.getColumnModel().getColumn(0).setMaxWidth(50);
        this.dialogTable.getColumnModel().getColumn(1).setPreferredWidth(75);   // keep ids
        this.dialogTable.getColumnModel().getColumn(2).setPreferredWidth(85);   // include forks
        this.dialogTable.getColumnModel().getColumn(3).setPreferredWidth(75);   // include refs
        this.dialogTable.getColumnModel().getColumn(4).setPreferredWidth(60);   // "start (s)"
        this.dialogTable.getColumnModel().getColumn(5).setPreferredWidth(60);   // "role"
        this.dialogTable.getColumnModel().getColumn(6).setPreferredWidth(190);  // "dialog"
        this.dialogTable.getColumnModel().getColumn(7).setPreferredWidth(130);  // "outcome"
        this.dialogTable.getColumnModel().getColumn(8).setPreferredWidth(70);   // "messages"
        this.dialogTable.getColumnModel().getColumn(9).setPreferredWidth(70);   // "length (s)"
        this.dialogTable.getColumnModel().getColumn(10).setPreferredWidth(320); // notes
        // Only columns 0 to 3 change which dialogs and IDs go into the options, so only edits
        // there refresh the pauses. Row inserts and deletes report column -1
        // (TableModelEvent.ALL_COLUMNS), so they also pass this test unless updating is set.
        this.dialogModel.addTableModelListener(event -> {
            if (!this.updating && event.getColumn() <= 3) {
                refreshPauseTable();
            }
        });
        JScrollPane dialogScroll = new JScrollPane(this.dialogTable);
        dialogScroll.setPreferredSize(new Dimension(640, 110));
        dialogsPanel.add(dialogScroll, "grow, push");
        this.directionCombo.setToolTipText(
                "Client: the endpoint starts the dialogs (it sends the first message). "
                        + "Server: the endpoint answers (each dialog starts with a message it received). "
                        + "From the first dialog: whatever the first selected dialog is; "
                        + "the dialogs of the other kind are left out.");
        dialogsPanel.add(this.directionCombo, "split 7, growx 0");
        // The role goes into buildOptions, so changing it rebuilds the pause list.
        this.directionCombo.addActionListener(event -> refreshPauseTable());

        // The predicates read the dialog flags as the notes above describe them: hasBody is the
        // dialog shown as started before the capture, and methods is matched by its leading method
        // name.
        dialogsPanel.add(selectButton("Calls", "Dialogs with an INVITE that start in the capture",
                dialog -> dialog.invited && !dialog.hasBody), "growx 0");
        dialogsPanel.add(
                selectButton("Registrations", "REGISTER dialogs that start in the capture",
                        dialog -> dialog.methods.startsWith("REGISTER") && !dialog.hasBody),
                "growx 0");
        dialogsPanel.add(
                selectButton("Subscriptions", "SUBSCRIBE dialogs that start in the capture",
                        dialog -> dialog.methods.startsWith("SUBSCRIBE") && !dialog.hasBody),
                "growx 0");
        dialogsPanel.add(
                selectButton("Complete", "All dialogs that start in the capture (not the ones that started before it)",
                        dialog -> !dialog.hasBody), "growx 0");
        dialogsPanel.add(selectButton("All", "Every dialog, also those that started before the capture", dialog -> true),
                "growx 0");
        // None unchecks every row, after which Convert stops with "Select at least one dialog."
        // until one is checked again.
        dialogsPanel.add(selectButton("None", "No dialog", dialog -> false), "growx 0");

        this.orderCombo.setToolTipText(
                "By dialog: the messages of a dialog (one Call-ID) are together and the dialogs follow each "
                        + "other in the order they start; for running with Check Call-ID, where every dialog is "
                        + "a call of its own. As captured: one sequence with the messages of the dialogs mixed "
                        + "as in the capture, every dialog with its own Call-ID; for running with Don't check "
                        + "Call-ID, where one call gets every message and the order is strict.");
        dialogsPanel.add(this.orderCombo, "split 2");
        this.notifyCheck.setToolTipText(
                "A dialog allows the NOTIFY of a subscription to come before the response to the SUBSCRIBE, "
                        + "so the scenario takes both orders. Everything else stays in the order of the "
                        + "capture. Only for the order by dialog.");
        dialogsPanel.add(this.notifyCheck);
        // The NOTIFY box is enabled only for the order by dialog, but its value is passed as
        // options.enabled in either order.
        this.orderCombo.addActionListener(event -> {
            this.notifyCheck.setEnabled(this.orderCombo.getSelectedIndex() == 0);
            refreshPauseTable();
        });

        // SPINNER FUNCTIONS ---------------------------------------------------------------------------------------------
        messagesPanel.add(this.timingCombo, "split 3");
        messagesPanel.add(this.pauseSpinner, "w 90!");
        messagesPanel.add(new JLabel("ms"));
        // The spinner is enabled only for index 1, "Keep only waits of at least", the one mode
        // that maps to THRESHOLD.
        this.timingCombo.addActionListener(event -> {
            this.pauseSpinner.setEnabled(this.timingCombo.getSelectedIndex() == 1);
            refreshPauseTable();
        });
        // Every spinner step regenerates the scenario to rebuild the pause list.
        this.pauseSpinner.addChangeListener(event -> refreshPauseTable());
        this.pauseSpinner.setEnabled(false);
        this.pauseTable.setFillsViewportHeight(true);
        // Column 0 is drawn by CheckBoxCellRenderer.
        this.pauseTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxCellRenderer(this));
        this.pauseTable.getColumnModel().getColumn(0).setPreferredWidth(110);
        this.pauseTable.getColumnModel().getColumn(0).setMaxWidth(130);
        this.pauseTable.getColumnModel().getColumn(2).setPreferredWidth(190);
        this.pauseTable.getColumnModel().getColumn(2).setMaxWidth(210);
        JScrollPane pauseScroll = new JScrollPane(this.pauseTable);
        pauseScroll.setPreferredSize(new Dimension(640, 70));
        messagesPanel.add(pauseScroll, "grow, push");
        messagesPanel.add(new JLabel("Pauses before outgoing steps (incoming messages are waits)"), "split 4");
        // All and None change only the rows pauseEnabled allows. Reset rebuilds the list, so each
        // row gets back the value generateScenario gives it under the current timing mode.
        JButton selectAllPauses = new JButton("All");
        selectAllPauses.addActionListener(event -> setAllPauses(true));
        JButton resetPauses = new JButton("None");
        resetPauses.addActionListener(event -> setAllPauses(false));
        JButton writeRtp = new JButton("Reset");
        writeRtp.setToolTipText("Back to what the timing mode above says");
        writeRtp.addActionListener(event -> refreshPauseTable());
        messagesPanel.add(selectAllPauses, "growx 0");
        messagesPanel.add(resetPauses, "growx 0");
        messagesPanel.add(writeRtp, "growx 0");
        // Both the pcap and play-out options go into buildOptions, so toggling either rebuilds the
        // pause list.
        this.writePcapCheck.addActionListener(event -> refreshPauseTable());
        messagesPanel.add(this.writePcapCheck, "newline, gaptop 2");
        this.playOutCheck.setToolTipText(
                "<html>After a Play Pcap the scenario waits as long as the RTP lasted in the capture,"
                        + "<br>so the BYE does not end the call at once. The wait is added"
                        + "<br>even where the timing keeps no pause, and the ACK is never delayed."
                        + "<br>A message sent during the RTP (DTMF, for example) splits the wait in two.</html>");
        this.playOutCheck.addActionListener(event -> refreshPauseTable());
        messagesPanel.add(this.playOutCheck, "newline, gaptop 2");
        this.keywordsCheck.setToolTipText(
                "Unticked: the numbers in From and To are kept as they are in the capture. "
                        + "Ticked: the number that calls is written as [fromUsername] and the number "
                        + "that is called as [toUsername], so the scenario uses what is entered "
                        + "in the From and To of the Account section.");
        messagesPanel.add(this.keywordsCheck);

        // SCENARIO FILE SECTION ----------------------------------
        messagesPanel.add(new JLabel("Scenario file"), "split 3");
        messagesPanel.add(this.scenarioFileField, "growx");
        JButton saveScenarioButton = new JButton("Browse...");
        // The chooser opens in the capture folder when the field is empty, and otherwise in the
        // parent of the typed path. A bare file name has no parent, giving null, and JFileChooser
        // then opens in its default folder.
        saveScenarioButton.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser(this.scenarioFileField.getText().isEmpty()
                    ? this.captureDir : new File(this.scenarioFileField.getText())
                    .getParentFile());
            chooser.setDialogTitle("Scenario file to write");
            chooser.setSelectedFile(new File(this.scenarioFileField.getText()));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.scenarioFileField.setText(chooser.getSelectedFile().getPath());
            }
        });
        messagesPanel.add(saveScenarioButton);
        messagesPanel.add(new JLabel("RTP pcap folder"), "split 3");
        // RTP pcap field
        messagesPanel.add(this.rtpFolderField, "growx");
        JButton rtpFolderButton = new JButton("Browse...");
        // Only folders can be chosen. The chooser starts at the typed folder, or at the capture
        // folder when the field is empty.
        rtpFolderButton.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser(this.rtpFolderField.getText().isEmpty() ? this.captureDir :
                    new File(this.rtpFolderField.getText()));
            chooser.setDialogTitle("Folder for the RTP pcap files");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.rtpFolderField.setText(chooser.getSelectedFile().getPath());
            }
        });
        messagesPanel.add(rtpFolderButton);
        this.notesArea.setEditable(false);
        // No wrapping, so each note stays on one line and the scroll pane scrolls sideways for
        // long ones.
        this.notesArea.setLineWrap(false);
        JScrollPane notesScroll = new JScrollPane(this.notesArea);
        notesScroll.setPreferredSize(new Dimension(640, 70));

        // DISPLAY ALL THE DATA ACQUIRED ----------------------------------------------
        add(splitPane(endpointsPanel,
                        splitPane(dialogsPanel,
                                splitPane(messagesPanel, notesScroll, 0.7), 0.4), 0.2),
                "grow, push", 6);
        // CONVERT BUTTON (second to last)
        this.convertButton.setEnabled(false);
        // Convert recomputes everything from the current controls rather than reusing the preview
        // built by refreshPauseTable, and only then checks for files to replace.
        this.convertButton.addActionListener(event -> {
            String endpoint = selectedEndpoint();
            // Covers a cleared endpoint selection or a capture still being read; nothing happens
            // then.
            if (this.capture == null || endpoint == null) {
                return;
            }
            if (this.scenarioFileField.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Give the name of the scenario file.", "Trace to Scenario",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Both paths are trimmed. An empty RTP field reaches relativeDir as the working
            // folder, which it writes as "./".
            File scenarioFile = new File(this.scenarioFileField.getText().trim());
            File rtpDir = new File(this.rtpFolderField.getText().trim());
            if (selectedDialogs().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Select at least one dialog.", "Trace to Scenario",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            CaptureConfig options = buildOptions();
            options.aliases = new HashMap<>();
            // pauseKeys and the pauseModel rows come from the same refreshPauseTable run, so index
            // i pairs a key with the checkbox the user sees on that row.
            for (int i = 0; i < this.pauseKeys.size(); i++) {
                options.aliases.put(this.pauseKeys.get(i), (Boolean) this.pauseModel.getValueAt(i, 0));
            }
            // prefix taken from the scenario file name
            options.filePrefix = scenarioFile.getName()
                    .replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_.-]", "_");
            // the RTP folder as the scenario refers to it
            options.outputDir = relativeDir(rtpDir);
            ConverterSettings settings = SipScenarioBuilder.generateScenario(this.capture, endpoint, options);
            // the files that will be written
            List<File> targets = new ArrayList<>();
            targets.add(scenarioFile);
            // Each entry's keyword is used as a file name inside the RTP folder. Together with the
            // scenario file, these are the files checked for existence.
            for (RuleMatch attribute : settings.excludes) {
                targets.add(new File(rtpDir, attribute.keyword));
            }
            List<String> existing = new ArrayList<>();
            for (File file : targets) {
                // Only names are listed, so the message does not say which folder each existing
                // file is in.
                if (file.exists()) {
                    existing.add(file.getName());
                }
            }
            // ask before replacing existing files
            if (!existing.isEmpty()) {
                int answer = JOptionPane.showConfirmDialog(this,
                        "These files exist and will be replaced:\n" + String.join("\n", existing),
                        "Trace to Scenario", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                // Cancel, or closing the box, stops here with nothing written and Convert still
                // enabled.
                if (answer != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // Disabled before the write started by execute() runs. Within this class, only a new
            // endpoint selection enables it again.
            this.convertButton.setEnabled(false);
            new ScenarioWriter(this, scenarioFile, settings, rtpDir).execute();
        });
        // CLOSE BUTTON (last one)
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(event -> dispose());
        add(this.convertButton, "split 2, tag ok");
        add(closeButton, "tag cancel");

        // pane = view on large components (scrolls them)
        JScrollPane scrollPane = new JScrollPane(getContentPane(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Everything added so far becomes the view of a scroll pane, which becomes the new content
        // pane. On a screen smaller than the form, every control can still be reached by
        // scrolling.
        setContentPane(scrollPane);

        // the RTP folder defaults to "pcap" in the working folder
        Path workdir = Paths.get("").toAbsolutePath().normalize();
        // Paths.get("") resolves to the process's current working folder; working in /work gives
        // /work/pcap.
        File rtpDir = new File(workdir.toFile(), "pcap");

        this.rtpFolderField.setText(rtpDir.getPath());
        this.captureDir = workdir.toFile();
        // Runs after every component and tooltip is in place, so every plain tooltip set above
        // gets wrapped.
        wrapToolTips(this);
        addWindowListener(new TooltipDismissListener(this));
        pack();
        setResizable(true);
        setMinimumSize(new Dimension(700, 400));
        // keep the window within the screen
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Keeps the packed size but caps it at 95% of the screen width and 90% of its height. A
        // 1500 by 1300 pack on a 1920 by 1080 screen becomes 1500 by 972; the 700 by 400 minimum
        // still applies.
        setSize(Math.min(getWidth(), (int) (screen.width * 0.95)),
                Math.min(getHeight(), (int) (screen.height * 0.9)));
        setLocationRelativeTo(owner);
    }

    /**
     * The tooltip of the dialog-controls columns (0-based). Null = no tooltip.
     */
    static String columnTooltip(int index) {
        // Only columns 1 to 3 have a text; column 0 and the information columns get null.
        if (index == 1) {
            return "<html><b>Keep IDs</b><br>Keeps the captured Call-ID and From/To tags."
                    + "<br>Use for original-ID replay; repeated or parallel runs may collide."
                    + "</html>";
        }
        if (index == 2) {
            return "<html><b>Include forks</b><br>Includes multiple INVITE response tags in capture order."
                    + "<br>Branches aren't modeled separately; off skips this dialog.</html>";
        }
        if (index == 3) {
            return "<html><b>Include refs</b><br>Keeps captured Replaces/Join references as written."
                    + "<br>They may point to old IDs; off skips this dialog.</html>";
        }
        return null;
    }

    /**
     * All plain tooltips over 60 characters get wrapped into HTML lines of at most
     * 70 characters.
     */
    private static void wrapToolTips(Container container) {
        // Walks the component tree depth first. A JComponent that is also a Container is wrapped
        // itself, then visited again for its children.
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent) {
                JComponent jcomponent = (JComponent) component;
                String tip = jcomponent.getToolTipText();
                // match tip specs to create a wrapped tooltip
                if (tip != null && tip.length() > 60 && !tip.startsWith("<html>")) {
                    StringBuilder html = new StringBuilder("<html>");
                    int line = 0;
                    for (String word : tip.split(" ")) {
                        // line counts the characters on the current output line. At 65 characters,
                        // a 6-character word needs 65 + 1 + 6 = 72 > 70, so a <br> starts a new
                        // line. A word longer than 70 is never split; it stays whole on its own
                        // line.
                        if (line > 0 && line + 1 + word.length() > 70) {
                            html.append("<br>");
                            line = 0;
                        } else if (line > 0) {
                            html.append(' ');
                            line++;
                        }
                        // Escapes &, < and > so they show literally inside the HTML tip; & is
                        // replaced first so the new entities are not escaped again.
                        html.append(word.replace("&", "&amp;").replace(
                                "<", "&lt;").replace(">", "&gt;"));
                        line += word.length();
                    }
                    jcomponent.setToolTipText(html.append("</html>").toString());
                }
            }
            if (component instanceof Container) {
                wrapToolTips((Container) component);
            }
        }
    }

    private static JSplitPane splitPane(Component top, Component bottom, double dividerLocation) {
        // dividerLocation is used as the resize weight, the share of extra or lost height given to
        // the top component; 0.2 gives the top a fifth. The panes are nested, so the shares stack.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
        split.setResizeWeight(dividerLocation);
        split.setContinuousLayout(true);
        split.setOneTouchExpandable(true);
        split.setBorder(null);
        return split;
    }

    /**
     * Fills the endpoint list and the scenario and RTP fields for a loaded capture.
     */
    final void loadCapture(File file) {
        // Expects capture to be set and the tables to be cleared already, as the capture browse
        // action does before loading. Messages with isAck set are counted apart and shown as
        // copies sent again.
        long sent = this.capture.messages.stream().filter(m -> !m.isAck).count();
        long extra = this.capture.messages.stream().filter(m -> m.isAck).count();
        this.statusLabel.setText(this.capture.totalFrames + " frames, " + sent + " SIP messages"
                + (extra > 0 ? " (and " + extra + " copies sent again: one entry each, with ;retrans)" : "") + ", "
                + this.capture.flows.size() + " RTP streams");
        List<Endpoint> endpoints = new ArrayList<>();
        for (Endpoint endpoint : this.capture.endpoints.values()) {
            // Endpoints with no counted appearance as source or destination are left out of the
            // table.
            if (endpoint.asSourceCount + endpoint.asDestCount > 0) {
                endpoints.add(endpoint);
            }
        }
        // Busiest first, by sent plus received: an endpoint with 10 + 4 comes before one with 3 +
        // 8. The sort is stable, so ties keep the map's order.
        endpoints.sort((a, b) -> Integer.compare(b.asSourceCount + b.asDestCount,
                a.asSourceCount + a.asDestCount));
        for (Endpoint endpoint : endpoints) {
            // Appended in step with the rows, which selectedEndpoint relies on.
            this.endpointIds.add(endpoint.address);
            this.endpointModel.addRow(new Object[]{endpoint.address, String.join(", ", endpoint.labelCounts.keySet()),
                    endpoint.asSourceCount, endpoint.asDestCount, endpoint.flowCount});
        }
        // notes from reading the capture
        StringBuilder notes = new StringBuilder();
        for (String note : this.capture.notes) {
            notes.append("Note: ").append(note).append(System.lineSeparator());
        }
        // With no endpoints, no row gets selected below, so the dialog table stays empty and
        // Convert stays disabled.
        if (endpoints.isEmpty()) {
            notes.append("No SIP messages were found in this file (SIP over TLS or WebSocket cannot be read).")
                    .append(System.lineSeparator());
        }
        this.notesArea.setText(notes.toString());
        // Only the last extension is removed, so "call.pcapng" gives "call".
        String base = file.getName().replaceFirst("\\.[^.]*$", "");
        Path workdir = Paths.get("").toAbsolutePath().normalize();
        File defaultScenarios = new File(workdir.toFile(), "scenarios");
        // Default scenario path: the scenarios folder under the working folder when it exists,
        // otherwise the capture's folder, named like "call.txt".
        this.scenarioFileField.setText(new File(defaultScenarios.isDirectory()
                ? defaultScenarios : this.captureDir, base + ".txt").getPath());
        if (!endpoints.isEmpty()) {
            // Selecting row 0 fires the selection listener, which fills the dialog and pause
            // tables for the busiest endpoint.
            this.endpointTable.setRowSelectionInterval(0, 0);
        }
    }

    private String selectedEndpoint() {
        int row = this.endpointTable.getSelectedRow();
        // No selection (-1) or a row past the list gives null, which every caller treats as
        // nothing to do.
        return row >= 0 && row < this.endpointIds.size() ? this.endpointIds.get(row) : null;
    }


    /**
     * A button that checks the dialogs the predicate picks and unchecks the others.
     */
    private JButton selectButton(String label, String tooltip, Predicate<CapturedCallFlow> pick) {
        JButton button = new JButton(label);
        button.setToolTipText(tooltip);
        button.addActionListener(event -> {
            // With updating set, the per-cell events skip the refresh; a single refresh follows
            // the loop.
            this.updating = true;
            for (int i = 0; i < this.dialogs.size(); i++) {
                this.dialogModel.setValueAt(pick.test(this.dialogs.get(i)), i, 0);
            }
            this.updating = false;
            refreshPauseTable();
        });
        return button;
    }

    /**
     * The dialogs that are checked.
     */
    private List<CapturedCallFlow> selectedDialogs() {
        List<CapturedCallFlow> kept = new ArrayList<>();
        for (int i = 0; i < this.dialogs.size(); i++) {
            // Boolean.TRUE.equals treats null or any non-Boolean value as unchecked.
            if (Boolean.TRUE.equals(this.dialogModel.getValueAt(i, 0))) {
                kept.add(this.dialogs.get(i));
            }
        }
        return kept;
    }

    /**
     * The settings from the dialog controls.
     */
    private CaptureConfig buildOptions() {
        // LinkedHashSet keeps the table order and holds each Call-ID once, even if two rows share
        // it.
        Set<String> ids = new LinkedHashSet<>();
        for (CapturedCallFlow dialog : selectedDialogs()) {
            ids.add(dialog.callId);
        }
        Set<String> multiTag = new LinkedHashSet<>();
        Set<String> missingMedia = new LinkedHashSet<>();
        Set<String> missingRefs = new LinkedHashSet<>();
        for (int i = 0; i < this.dialogs.size(); i++) {
            // The forks and refs sets are filled for every dialog, checked or not, because this
            // test comes before the Use check below. A mediaChanged dialog with Include forks
            // unticked lands in missingMedia even when it is not used.
            if (this.dialogs.get(i).mediaChanged
                    && !Boolean.TRUE.equals(this.dialogModel.getValueAt(i, 2))) {
                missingMedia.add(this.dialogs.get(i).callId);
            }
            if (this.dialogs.get(i).transferred
                    && !Boolean.TRUE.equals(this.dialogModel.getValueAt(i, 3))) {
                missingRefs.add(this.dialogs.get(i).callId);
            }
            if (!Boolean.TRUE.equals(this.dialogModel.getValueAt(i, 0))) {
                continue; // not checked, its IDs are not kept
            }
            // Only checked rows with Keep IDs ticked and role "client" add their Call-ID; Keep IDs
            // on a server row adds nothing here.
            if (Boolean.TRUE.equals(this.dialogModel.getValueAt(i, 1))
                    && "client".equals(this.dialogModel.getValueAt(i, 5))) {
                multiTag.add(this.dialogs.get(i).callId);
            }
        }
        CaptureConfig options = new CaptureConfig();
        // includedPorts carries the Keep-IDs client Call-IDs, excludedPorts those with forks
        // unticked, excludedHosts those with refs unticked, and includedHosts every checked
        // Call-ID. filter gets only the capture's file name, without folders.
        options.includedPorts = multiTag;
        options.excludedPorts = missingMedia;
        options.excludedHosts = missingRefs;
        options.filter = new File(this.captureField.getText()).getName();
        options.includedHosts = ids;
        options.role = this.directionCombo.getSelectedIndex() == 1 ? RoleMode.CLIENT
                : this.directionCombo.getSelectedIndex() == 2 ? RoleMode.SERVER : RoleMode.AUTO;
        switch (this.timingCombo.getSelectedIndex()) {
            case 0 -> options.rotation = RotationPolicy.EXACT;
            case 1 -> options.rotation = RotationPolicy.THRESHOLD;
            default -> options.rotation = RotationPolicy.NONE;
        }
        // Set even while the spinner is disabled. The cast holds because the model was built from
        // int values, so getValue returns an Integer.
        options.threshold = (int) this.pauseSpinner.getValue();
        // stripEthernet carries the write-pcap box, reassemble the play-out box and enabled the
        // NOTIFY box.
        options.stripEthernet = this.writePcapCheck.isSelected();
        options.reassemble = this.playOutCheck.isSelected();
        options.nameMode = this.keywordsCheck.isSelected() ? NameMode.KEYWORDS : NameMode.KEEP;
        options.captureMode = this.orderCombo.getSelectedIndex() == 1
                ? CaptureMode.CAPTURE : CaptureMode.BY_DIALOG;
        options.enabled = this.notifyCheck.isSelected();
        return options;
    }

    /**
     * Fills the pause list for the current settings: one row per step, with its
     * delay in the capture.
     */
    private void refreshPauseTable() {
        // The three row-parallel structures are cleared together so they stay aligned; an early
        // return leaves all three empty.
        this.pauseModel.setRowCount(0);
        this.pauseKeys.clear();
        this.pauseEnabled.clear();
        String endpoint = selectedEndpoint();
        if (this.capture == null || endpoint == null || selectedDialogs().isEmpty()) {
            return;
        }
        CaptureConfig options = buildOptions();
        // Convert sets its own prefix from the scenario file name. This run uses "x" and reads
        // only the filters of the result.
        options.filePrefix = "x";
        for (SessionKey pause : SipScenarioBuilder.generateScenario(
                this.capture, endpoint, options).filters) {
            // For each pause, callerIp is the key, complete decides whether All and None may
            // change the row, reversed gives the default checkbox, calleeIp the label, and
            // streamId the delay.
            this.pauseKeys.add(pause.callerIp);
            this.pauseEnabled.add(pause.complete);
            // streamId is a long, capped at Integer.MAX_VALUE before it is shown.
            this.pauseModel.addRow(new Object[]{Boolean.valueOf(pause.reversed), pause.calleeIp,
                    (int) Math.min(Integer.MAX_VALUE, pause.streamId)});
        }
    }

    private void setAllPauses(boolean enabled) {
        for (int i = 0; i < this.pauseModel.getRowCount(); i++) {
            // Rows whose pauseEnabled entry is false keep their current value.
            if (this.pauseEnabled.get(i)) {
                this.pauseModel.setValueAt(enabled, i, 0);
            }
        }
    }

    /**
     * A path written relative to the working folder when the folder is inside
     * it; an absolute path otherwise.
     */
    public static String relativeDir(File dir) {
        // Both paths are made absolute and normalized so "." and ".." segments do not defeat
        // startsWith. startsWith compares whole path elements, so /work2 is not inside /work.
        Path workdir = Paths.get("").toAbsolutePath().normalize();
        Path target = dir.toPath().toAbsolutePath().normalize();
        // relativize throws IllegalArgumentException when the two paths have different roots, and
        // the absolute form below is used then.
        try {
            if (target.startsWith(workdir)) {
                Path relative = workdir.relativize(target);
                // The working folder itself gives "./", and a folder pcap/a under it gives
                // "./pcap/a/"; backslashes become slashes.
                return "./" + (relative.toString().isEmpty() ? "" : relative.toString().replace('\\', '/') + "/");
            }
        } catch (IllegalArgumentException crossDrive) {
            // a path that cannot be made relative is written absolute
        }
        // Absolute form, with backslashes turned to slashes and a trailing slash always added, so
        // C:\data\rtp gives "C:/data/rtp/".
        return target.toString().replace('\\', '/') + "/";
    }

}
