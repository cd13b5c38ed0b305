/*
 * Builds the command line of the SIP Inspector console program from a Swing form and shows it with
 * a short explanation and a list of problems. A mode box chooses which card is shown: the run
 * tabs, the capture conversion panel, the keys panel or the license panel. Every text edit,
 * checkbox, radio button or combo change calls refreshState. That method sets which fields are
 * enabled, asks one of the build…Args methods for the argument list, quotes the list for the
 * chosen operating system and fills the command area and status label. Field values start from the
 * shared Settings, and nothing is written back to them.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import net.miginfocom.swing.MigLayout;

public final class CliWizardDialog extends JDialog {

   /**
    * Characters that a POSIX shell passes through unchanged; an argument made only of these is
    * written bare, and anything else, including an empty string, is single-quoted by
    * quoteShellArg.
    */
   private static final Pattern SAFE_SHELL_ARG =
         Pattern.compile("[A-Za-z0-9_@%+=:,./-]+");

   /**
    * Characters written bare on Windows; unlike the shell set it has no @, % or comma and allows
    * backslash, so a path such as C:\dir\f.xml stays unquoted while 50% gets double quotes.
    */
   private static final Pattern SAFE_WINDOWS_ARG =
         Pattern.compile("[A-Za-z0-9_+=:./\\\\-]+");

   /**
    * Stays true while the fields are built and restored, so listeners that fire during
    * construction do not run refreshState on a half-filled form. It is declared before the
    * component fields, so it is already true when their initializers attach listeners.
    */
   private boolean initializing = true;
   /**
    * Three states: null outside service mode; otherwise the checkbox value from before service
    * mode forced the control API on. refreshState uses it to restore that choice when the user
    * leaves service mode.
    */
   private Boolean savedApiOpen;

   /**
    * These item strings are compared by literal text in refreshState and buildRunArgs and in
    * restoreFromSettings, so any change to an item must be made in every one of those comparisons.
    */
   private final JComboBox modeBox = new JComboBox(new String[]{
         "Place calls (client)",
         "Answer calls (server)",
         "Service: wait for runs from the control API",
         "Convert a capture (pcap) into a scenario",
         "Keys and certificates",
         "License, version and diagnostics"});
   private final CardLayout cardLayout = new CardLayout();
   /**
    * Holds four cards named "run", "pcap", "keys" and "license"; refreshState chooses among them
    * by these names.
    */
   private final JPanel cards = new JPanel(this.cardLayout);

   private final JTabbedPane tabs = new JTabbedPane();
   private final JTextField scenarioFile = this.newTextField(28);
   private final JTextField valuesFile = this.newTextField(28);
   private final JCheckBox valuesOncePerRow =
         this.newCheckBox("Use each row of the values file once (-fvo)");
   private final JCheckBox noCallId = this.newCheckBox("Do not check Call-ID (-noCID)");
   private final JTextField timeLimit = this.newTextField(6);

   private final JComboBox transport = this.newComboBox("UDP", "TCP", "TLS", "WS", "WSS");
   private final JComboBox ipVersion = this.newComboBox("v4", "v6");
   private final JTextField localIp = this.newTextField(16);
   private final JTextField localSipPort = this.newTextField(6);
   private final JTextField localRtpPort = this.newTextField(6);
   private final JTextField remoteAddress = this.newTextField(22);
   private final JTextField remotePort = this.newTextField(6);
   private final JTextField webSocketPath = this.newTextField(16);
   private final JTextField remoteRtpAddress = this.newTextField(16);
   private final JTextField remoteRtpPort = this.newTextField(6);
   private final JCheckBox checkClientCert =
         this.newCheckBox("Check the certificate of the client (-cTLS)");
   private final JCheckBox noServerNameCheck =
         this.newCheckBox("Do not check the name in the server certificate (-noSNC)");
   /**
    * Index 0 ("Off") means no -dscpSip argument. selectCodecByIndex may append a value that is
    * missing from the list, so the item list can grow at run time.
    */
   private final JComboBox sipDscp = this.newComboBox("Off", "CS3", "AF31", "CS5", "EF");
   private final JComboBox rtpDscp = this.newComboBox("Off", "EF", "AF41", "CS5");

   private final JTextField fromUser = this.newTextField(16);
   private final JTextField toUser = this.newTextField(16);
   private final JTextField authUser = this.newTextField(16);
   private final JTextField authPassword = this.newTextField(16);

   private final JTextField callsPerSecond = this.newTextField(6);
   private final JTextField maxConcurrentCalls = this.newTextField(6);
   private final JTextField totalCalls = this.newTextField(6);
   private final JCheckBox decodeVideo =
         this.newCheckBox("Decode the received video (-pv)");
   private final JCheckBox noProgress =
         this.newCheckBox("Do not print the scenario progress (-np)");
   private final JCheckBox logSip = this.newCheckBox("Log the SIP messages (-log)");
   private final JCheckBox logScenario =
         this.newCheckBox("Log the scenario progress (-logScen)");
   private final JCheckBox noChecks =
         this.newCheckBox("Do not check the SIP and SDP of the messages (-noChecks)");
   /**
    * Index 0 is a sentinel that leaves out -d, so the program keeps its own log level; any other
    * index writes its text as the level.
    */
   private final JComboBox logLevel = this.newComboBox(
         "(as last time)", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "OFF");
   private final JTextField junitFile = this.newTextField(22);
   private final JTextField csvReportFile = this.newTextField(22);
   private final JTextField htmlReportFile = this.newTextField(22);
   private final JTextField jsonResultFile = this.newTextField(22);
   private final JTextField diagZipOnEnd = this.newTextField(22);
   private final JTextField ciGate = this.newTextField(22);

   private final JCheckBox openControlApi =
         this.newCheckBox("Open the control API (-api)");
   private final JTextField apiPort = this.newTextField(6);
   private final JTextField apiHost = this.newTextField(14);
   private final JTextField apiToken = this.newTextField(18);
   private final JTextField apiKeepOpen = this.newTextField(6);

   private final JTextField captureFile = this.newTextField(28);
   private final JTextField scenarioOutFile = this.newTextField(28);
   private final JTextField endpoint = this.newTextField(16);
   private final JComboBox dialogType = this.newComboBox("auto", "client", "server");
   private final JComboBox callOrder = this.newComboBox("dialog", "capture");
   private final JTextField timing = this.newTextField(8);
   private final JTextField callIds = this.newTextField(22);
   private final JComboBox numbers = this.newComboBox("keep", "keywords");
   private final JTextField pcapDir = this.newTextField(16);
   private final JCheckBox noReorder = this.newCheckBox(
         "Do not accept a NOTIFY before the response to its SUBSCRIBE (-noreorder)");
   private final JCheckBox noRtp = this.newCheckBox(
         "Do not write the RTP of the endpoint to pcap files (-nortp)");
   private final JCheckBox listOnly =
         this.newCheckBox("Only list the endpoints and dialogs, write nothing (-list)");
   private final JCheckBox replaceFiles = this.newCheckBox("Replace files that exist (-y)");

   private final JRadioButton genKeys = this.newRadioButton(
         "Generate a public and private key pair (-genKeys)");
   private final JRadioButton genCrt = this.newRadioButton(
         "Create a self-signed certificate (-genCrt)");
   private final JRadioButton addCrt = this.newRadioButton(
         "Add the own certificate of a server (-addCrt)");
   private final JRadioButton addTrustedCa =
         this.newRadioButton("Add a trusted CA certificate (-addTCA)");
   private final JComboBox keyAlgorithm = this.newComboBox("RSA", "EC", "DSA", "DH");
   private final JTextField keyLength = this.newTextField(6);
   private final JTextField privateKeyFile = this.newTextField(24);
   private final JTextField publicKeyFile = this.newTextField(24);
   private final JTextField domainName = this.newTextField(18);
   private final JTextField daysValid = this.newTextField(6);
   private final JTextField certificateFile = this.newTextField(24);

   private final JRadioButton showMachineId =
         this.newRadioButton("Show the Machine-ID (-m)");
   private final JRadioButton registerSerial =
         this.newRadioButton("Register the program with a serial number (-sn)");
   private final JRadioButton showVersion =
         this.newRadioButton("Show the version (-v)");
   private final JRadioButton diagBundle =
         this.newRadioButton("Write a diagnostics bundle now (-diag)");
   private final JRadioButton showHelp = this.newRadioButton("List every command line option (-h)");
   private final JTextField serialNumber = this.newTextField(28);
   private final JTextField diagZipFile = this.newTextField(22);

   /**
    * Decides the executable name, the quoting rules and the platform note; the constructor
    * preselects it from the os.name system property.
    */
   private final JComboBox osChoice = this.newComboBox("Linux / macOS", "Windows");
   /**
    * Read-only output; the Copy button copies its full text to the system clipboard.
    */
   private final JTextArea commandArea = new JTextArea(4, 70);
   private final JLabel statusLabel = new JLabel();

   /**
    * Non-modal dialog that is disposed when it closes. It lays out the mode line, the cards and
    * the output box, then restores settings and builds the first command.
    */
   public CliWizardDialog(JFrame owner) {
      super(owner, "CLI Wizard", false);
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // MigLayout takes layout, column and row constraint strings; here the middle row, which
      // holds the cards, is the one that grows.
      JPanel content = new JPanel(
            new MigLayout("insets 12, wrap 1, fill", "[grow, fill]", "[][grow, fill][]"));

      JPanel modeLine = new JPanel(new MigLayout("insets 0", "[][grow, fill]"));
      modeLine.add(ButtonStyler.accentLabel(new JLabel("What should SIP Inspector do?")));
      modeLine.add(this.modeBox, "wrap");
      content.add(modeLine);

      this.tabs.addTab("Scenario", this.buildScenarioTab());
      this.tabs.addTab("Network", this.buildNetworkTab());
      this.tabs.addTab("Users", this.buildUsersTab());
      this.tabs.addTab("Calls", this.buildCallsTab());
      this.tabs.addTab("Output and CI", this.buildReportTab());
      this.tabs.addTab("Control API", this.buildControlApiTab());
      // The six tabs share the "run" card because the client, server and service modes use the
      // same options and differ only in which fields are enabled.
      this.cards.add(this.tabs, "run");
      this.cards.add(this.buildPcapPanel(), "pcap");
      this.cards.add(this.buildKeysPanel(), "keys");
      this.cards.add(this.buildLicensePanel(), "license");
      content.add(this.cards);

      JPanel output = new JPanel(
            new MigLayout("insets 8", "[][grow, fill][]", "[][grow, fill][]"));
      output.setBorder(BorderFactory.createTitledBorder("Run it from the command line"));
      output.add(new JLabel("Operating system"));
      output.add(this.osChoice, "growx 0");
      JButton copy = ButtonStyler.primaryButton(new JButton("Copy"));
      copy.setToolTipText("Copy the command to the clipboard");
      copy.addActionListener(e -> {
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
               new StringSelection(this.commandArea.getText()), null);
      });
      output.add(copy, "wrap");
      this.commandArea.setEditable(false);
      this.commandArea.setLineWrap(true);
      this.commandArea.setWrapStyleWord(true);
      // Keeps the current font size and switches to a monospaced face so that the quoting in the
      // command is easy to read.
      this.commandArea.setFont(new Font(
            "Monospaced", Font.PLAIN, this.commandArea.getFont().getSize()));
      output.add(new JScrollPane(this.commandArea), "span, grow, wrap");
      output.add(this.statusLabel, "span, growx, wmin 0");
      JButton close = new JButton("Close");
      close.addActionListener(e -> this.dispose());
      output.add(close, "span, right, gaptop 6");
      content.add(output);
      this.setContentPane(content);

      // modeBox is built with a plain JComboBox rather than newComboBox, so its refresh listener
      // is added here by hand.
      this.modeBox.addActionListener(e -> this.refreshState());
      // This selection fires the combo listener, but refreshState returns at once because
      // initializing is still true.
      this.osChoice.setSelectedItem(
            System.getProperty("os.name", "").toLowerCase().startsWith("windows")
                  ? "Windows" : "Linux / macOS");
      // Restoring happens while initializing is true, so the many setText and setSelected calls do
      // not each rebuild the command.
      this.restoreFromSettings();
      this.initializing = false;
      // The first real refresh; it must come after initializing is cleared, or the command area
      // would stay empty until the user changes something.
      this.refreshState();
      this.pack();
      // The packed size becomes the minimum, so the dialog can grow but not shrink below the size
      // its widest card needs.
      this.setMinimumSize(this.getSize());
      this.setLocationRelativeTo(owner);
   }

   /**
    * Copies values from the Settings singleton into the fields. Paths are taken only when they
    * still name an existing file. Zero or negative numbers leave a field empty or fall back to a
    * default port. Text values stored as the string "null" are treated as empty. The last lines
    * fill defaults that have no saved counterpart.
    */
   private void restoreFromSettings() {
      Settings s = Settings.getInstance();
      this.modeBox.setSelectedItem(s.clientMode
            ? "Place calls (client)" : "Answer calls (server)");
      if (s.scenarioPath != null && new File(s.scenarioPath).isFile()) {
         this.scenarioFile.setText(s.scenarioPath);
      }
      if (s.valuesDirectory != null && new File(s.valuesDirectory).isFile()) {
         this.valuesFile.setText(s.valuesDirectory);
      }
      this.valuesOncePerRow.setSelected(s.eachRowOnce);
      this.noCallId.setSelected(!s.checkCallId);
      // A time limit of 0 or less leaves the field empty, so no -to argument is written.
      if (s.timeoutSeconds > 0) {
         this.timeLimit.setText(String.valueOf(s.timeoutSeconds));
      }
      this.transport.setSelectedItem(
            s.transport == null ? "UDP" : s.transport.name());
      this.ipVersion.setSelectedItem(s.logEnabled ? "v4" : "v6");
      if (s.localAddress != null) {
         this.localIp.setText(s.localAddress.getHostAddress());
      }
      // orDefault writes 5060 or 6000 when the saved port is 0 or negative, so these fields are
      // never empty after restoring.
      this.localSipPort.setText(orDefault(s.localPort, 5060));
      this.localRtpPort.setText(orDefault(s.mediaPort, 6000));
      // A non-empty host name is preferred over the resolved address; the address is used only
      // when no usable name was saved.
      if (s.remoteHost != null && !s.remoteHost.equals("null") && !s.remoteHost.isEmpty()) {
         this.remoteAddress.setText(s.remoteHost);
      } else if (s.remoteAddress != null) {
         this.remoteAddress.setText(s.remoteAddress.getHostAddress());
      }
      this.remotePort.setText(orDefault(s.remotePort, 5060));
      if (s.logFile != null && !s.logFile.equals("null")) {
         this.webSocketPath.setText(s.logFile);
      }
      this.checkClientCert.setSelected(s.mutualTlsRequired);
      this.noServerNameCheck.setSelected(!s.verifyServerName);
      selectCodecByIndex(this.sipDscp, s.sipDscp);
      selectCodecByIndex(this.rtpDscp, s.rtpDscp);
      this.fromUser.setText(nonNullText(s.fromUsername));
      this.toUser.setText(nonNullText(s.toUsername));
      this.authUser.setText(nonNullText(s.userName));
      if (s.callsPerSecond > 0.0F) {
         // Whole rates are written without a fraction, so 5.0 becomes "5" and 2.5 stays "2.5";
         // this keeps the value valid for addNumberArg, which rejects forms such as "5.0E1".
         this.callsPerSecond.setText(s.callsPerSecond == Math.rint(s.callsPerSecond)
               ? String.valueOf((long)s.callsPerSecond)
               : String.valueOf(s.callsPerSecond));
      }
      if (s.maxConcurrent > 0) {
         this.maxConcurrentCalls.setText(String.valueOf(s.maxConcurrent));
      }
      if (s.totalCalls > 0) {
         this.totalCalls.setText(String.valueOf(s.totalCalls));
      }

      this.logSip.setSelected(s.sipLogging);
      this.logScenario.setSelected(s.scenarioLogging);
      this.noChecks.setSelected(!s.messageChecks);
      this.apiPort.setText("8080");
      this.apiHost.setText("127.0.0.1");
      this.keyLength.setText("2048");
      this.daysValid.setText("365");
      // "exact" is the value buildCaptureArgs treats as the default and leaves out of the command.
      this.timing.setText("exact");
      this.diagZipFile.setText("SIPInspector_diagnostics.zip");
   }

   /**
    * Each grid panel has three columns: a right-aligned label, a growing field and an optional
    * "..." button; "wrap" ends a row and "skip" leaves the label column empty.
    */
   private JPanel buildScenarioTab() {
      JPanel panel = newGridPanel();
      panel.add(new JLabel("Scenario file (-fs)"));
      panel.add(this.scenarioFile, "growx");
      panel.add(this.newFileButton(this.scenarioFile, false), "wrap");
      panel.add(new JLabel("Values file (-fv)"));
      panel.add(this.valuesFile, "growx");
      panel.add(this.newFileButton(this.valuesFile, false), "wrap");
      panel.add(this.valuesOncePerRow, "skip, span, wrap");
      panel.add(this.noCallId, "skip, span, wrap");
      panel.add(new JLabel("Time limit, seconds (-to)"));
      panel.add(this.timeLimit, "wrap");
      panel.add(htmlNoteLabel(
            "A service gets the scenario with each run (POST /run), so the scenario is not given here."),
            "span, left, gaptop 8");
      return panel;
   }

   /**
    * Rows that use "split 3" hold two fields and a label on one line, as with transport and IP
    * version, or remote address and port.
    */
   private JPanel buildNetworkTab() {
      JPanel panel = newGridPanel();
      panel.add(new JLabel("Transport (-t)"));
      panel.add(this.transport, "split 3");
      panel.add(new JLabel("IP version (-ip)"), "gapleft 16");
      panel.add(this.ipVersion, "wrap");
      panel.add(new JLabel("Local IP address (-lip)"));
      panel.add(this.localIp, "wrap");
      panel.add(new JLabel("Local SIP port (-lp)"));
      panel.add(this.localSipPort, "split 3");
      panel.add(new JLabel("Local RTP port (-lrtp)"), "gapleft 16");
      panel.add(this.localRtpPort, "wrap");
      panel.add(new JLabel("Remote address (-rip)"));
      panel.add(this.remoteAddress, "split 3");
      panel.add(new JLabel("port (-rp)"), "gapleft 16");
      panel.add(this.remotePort, "wrap");
      panel.add(new JLabel("WebSocket path (-rpath)"));
      panel.add(this.webSocketPath, "wrap");
      panel.add(new JLabel("Remote RTP address (-rtp_ip)"));
      panel.add(this.remoteRtpAddress, "split 3");
      panel.add(new JLabel("port (-rtp_port)"), "gapleft 16");
      panel.add(this.remoteRtpPort, "wrap");
      panel.add(this.checkClientCert, "skip, wrap");
      panel.add(this.noServerNameCheck, "skip, wrap");
      panel.add(new JLabel("DSCP of SIP (-dscpSip)"));
      panel.add(this.sipDscp, "split 3");
      panel.add(new JLabel("of RTP (-dscpRtp)"), "gapleft 16");
      panel.add(this.rtpDscp, "wrap");
      panel.add(htmlNoteLabel(
            "A remote address makes the program a client. The IP version follows the local address when one is given."),
            "span, left, gaptop 8");
      return panel;
   }

   private JPanel buildUsersTab() {
      JPanel panel = newGridPanel();
      panel.add(new JLabel("From user (-uf)"));
      panel.add(this.fromUser, "wrap");
      panel.add(new JLabel("To user (-ut)"));
      panel.add(this.toUser, "wrap");
      panel.add(new JLabel("Authentication user (-au)"));
      panel.add(this.authUser, "wrap");
      panel.add(new JLabel("Password (-ap)"));
      panel.add(this.authPassword, "wrap");
      panel.add(htmlNoteLabel(
            "The password is in the command as typed; it is not taken over from the main window."),
            "span, left, gaptop 8");
      return panel;
   }

   private JPanel buildCallsTab() {
      JPanel panel = newGridPanel();
      panel.add(new JLabel("Calls per second (-cps)"));
      panel.add(this.callsPerSecond, "wrap");
      panel.add(new JLabel("Maximum concurrent calls (-mc)"));
      panel.add(this.maxConcurrentCalls, "wrap");
      panel.add(new JLabel("Total calls (-tc)"));
      panel.add(this.totalCalls, "wrap");
      panel.add(this.decodeVideo, "skip, wrap");
      return panel;
   }

   private JPanel buildReportTab() {
      JPanel panel = newGridPanel();
      panel.add(this.noProgress, "span, left, wrap");
      panel.add(this.logSip, "span, left, wrap");
      panel.add(this.logScenario, "span, left, wrap");
      panel.add(this.noChecks, "span, left, wrap");
      panel.add(new JLabel("Program log level (-d)"));
      panel.add(this.logLevel, "wrap");
      panel.add(new JLabel("JUnit XML report (-junit)"));
      panel.add(this.junitFile, "growx");
      panel.add(this.newFileButton(this.junitFile, true), "wrap");
      panel.add(new JLabel("CSV metrics report (-report)"));
      panel.add(this.csvReportFile, "growx");
      panel.add(this.newFileButton(this.csvReportFile, true), "wrap");
      panel.add(new JLabel("HTML report (-html)"));
      panel.add(this.htmlReportFile, "growx");
      panel.add(this.newFileButton(this.htmlReportFile, true), "wrap");
      panel.add(new JLabel("JSON result (-json)"));
      panel.add(this.jsonResultFile, "growx");
      panel.add(this.newFileButton(this.jsonResultFile, true), "wrap");
      panel.add(new JLabel("Diagnostics zip at the end (-diag)"));
      panel.add(this.diagZipOnEnd, "growx");
      panel.add(this.newFileButton(this.diagZipOnEnd, true), "wrap");
      panel.add(new JLabel("CI gate (-gate)"));
      panel.add(this.ciGate, "growx, wrap");
      panel.add(htmlNoteLabel(
            "Gate example: asr>=99,p95<=300,mos>=4.0. With a gate, only the gate decides the exit code."),
            "span, left, gaptop 8");
      return panel;
   }

   private JPanel buildControlApiTab() {
      JPanel panel = newGridPanel();
      panel.add(this.openControlApi, "span, left, wrap");
      panel.add(new JLabel("Port (-api)"));
      panel.add(this.apiPort, "wrap");
      panel.add(new JLabel("Listen address (-apiHost)"));
      panel.add(this.apiHost, "wrap");
      panel.add(new JLabel("Token (-apiToken)"));
      panel.add(this.apiToken, "wrap");
      panel.add(new JLabel("Keep open after the run, s (-apiKeep)"));
      panel.add(this.apiKeepOpen, "wrap");
      panel.add(htmlNoteLabel(
            "Without a token the program makes a random one and prints it. 0.0.0.0 opens the API to the network."),
            "span, left, gaptop 8");
      return panel;
   }

   /**
    * This panel holds every option of -pcap2scen. buildCaptureArgs leaves out the options whose
    * value is empty or at its default.
    */
   private JPanel buildPcapPanel() {
      JPanel panel = newGridPanel();
      panel.add(new JLabel("Capture file (pcap or pcapng)"));
      panel.add(this.captureFile, "growx");
      panel.add(this.newFileButton(this.captureFile, false), "wrap");
      panel.add(new JLabel("Scenario to write (-fs)"));
      panel.add(this.scenarioOutFile, "growx");
      panel.add(this.newFileButton(this.scenarioOutFile, true), "wrap");
      panel.add(new JLabel("Endpoint, IP or MAC (-ep)"));
      panel.add(this.endpoint, "wrap");
      panel.add(new JLabel("First dialog is (-type)"));
      panel.add(this.dialogType, "split 3");
      panel.add(new JLabel("Order (-order)"), "gapleft 16");
      panel.add(this.callOrder, "wrap");
      panel.add(new JLabel("Timing (-timing)"));
      panel.add(this.timing, "split 3");
      panel.add(new JLabel("Numbers (-numbers)"), "gapleft 16");
      panel.add(this.numbers, "wrap");
      panel.add(new JLabel("Dialogs, Call-IDs or all (-calls)"));
      panel.add(this.callIds, "growx, wrap");
      panel.add(new JLabel("RTP pcap folder (-pcapdir)"));
      panel.add(this.pcapDir, "wrap");
      panel.add(this.noReorder, "span, left, wrap");
      panel.add(this.noRtp, "span, left, wrap");
      panel.add(this.listOnly, "span, left, wrap");
      panel.add(this.replaceFiles, "span, left, wrap");
      panel.add(htmlNoteLabel(
            "Timing: exact (every wait of the capture), none, or a number of milliseconds. Empty fields use the defaults."),
            "span, left, gaptop 8");
      return panel;
   }

   /**
    * The four radio buttons share one group, so exactly one key action is chosen; genKeys starts
    * selected, so buildKeyArgs always has a choice. The file fields below are shared by the
    * actions and enabled per action in refreshState.
    */
   private JPanel buildKeysPanel() {
      JPanel panel = newGridPanel();
      ButtonGroup group = new ButtonGroup();
      group.add(this.genKeys);
      group.add(this.genCrt);
      group.add(this.addCrt);
      group.add(this.addTrustedCa);
      this.genKeys.setSelected(true);
      panel.add(this.genKeys, "span, left, wrap");
      panel.add(new JLabel("Algorithm"), "gapleft 24");
      panel.add(this.keyAlgorithm, "split 3");
      panel.add(new JLabel("Key length"), "gapleft 16");
      panel.add(this.keyLength, "wrap");
      panel.add(this.genCrt, "span, left, gaptop 6, wrap");
      panel.add(new JLabel("Domain name"), "gapleft 24");
      panel.add(this.domainName, "split 3");
      panel.add(new JLabel("Days valid"), "gapleft 16");
      panel.add(this.daysValid, "wrap");
      panel.add(this.addCrt, "span, left, gaptop 6, wrap");
      panel.add(this.addTrustedCa, "span, left, wrap");
      panel.add(new JLabel("Private key file"), "gapleft 24, gaptop 10");
      panel.add(this.privateKeyFile, "growx");
      panel.add(this.newFileButton(this.privateKeyFile, false), "wrap");
      panel.add(new JLabel("Public key file"), "gapleft 24");
      panel.add(this.publicKeyFile, "growx");
      panel.add(this.newFileButton(this.publicKeyFile, false), "wrap");
      panel.add(new JLabel("Certificate file"), "gapleft 24");
      panel.add(this.certificateFile, "growx");
      panel.add(this.newFileButton(this.certificateFile, false), "wrap");
      return panel;
   }

   /**
    * Five exclusive actions in one group, with Machine-ID preselected; buildLicenseArgs writes -m
    * when none of the others is selected.
    */
   private JPanel buildLicensePanel() {
      JPanel panel = newGridPanel();
      ButtonGroup group = new ButtonGroup();
      group.add(this.showMachineId);
      group.add(this.registerSerial);
      group.add(this.showVersion);
      group.add(this.diagBundle);
      group.add(this.showHelp);
      this.showMachineId.setSelected(true);
      panel.add(this.showMachineId, "span, left, wrap");
      panel.add(this.registerSerial, "span, left, wrap");
      panel.add(new JLabel("Serial number"), "gapleft 24");
      panel.add(this.serialNumber, "growx, wrap");
      panel.add(this.showVersion, "span, left, wrap");
      panel.add(this.diagBundle, "span, left, wrap");
      panel.add(new JLabel("Zip file"), "gapleft 24");
      panel.add(this.diagZipFile, "growx");
      panel.add(this.newFileButton(this.diagZipFile, true), "wrap");
      panel.add(this.showHelp, "span, left, wrap");
      return panel;
   }

   /**
    * Central update, run after every change in the form. It switches the card, recomputes which
    * fields are enabled, rebuilds the argument list from scratch, renders it as a command and
    * lists any problems. The enabling must come before the build step, because buildRunArgs uses
    * isEnabled on some fields to decide whether their flag is written.
    */
   final void refreshState() {
      if (this.initializing) {
         return;
      }
      String mode = (String)this.modeBox.getSelectedItem();
      boolean runMode = "Place calls (client)".equals(mode)
            || "Answer calls (server)".equals(mode)
            || "Service: wait for runs from the control API".equals(mode);
      // The three run modes share the "run" card; any other mode that is not pcap or keys falls
      // through to "license".
      this.cardLayout.show(this.cards,
            runMode ? "run"
                  : "Convert a capture (pcap) into a scenario".equals(mode) ? "pcap"
                  : "Keys and certificates".equals(mode) ? "keys" : "license");

      boolean client = "Place calls (client)".equals(mode);
      boolean service = "Service: wait for runs from the control API".equals(mode);
      String transportName = (String)this.transport.getSelectedItem();
      boolean secure = "TLS".equals(transportName) || "WSS".equals(transportName);
      this.scenarioFile.setEnabled(!service);
      this.valuesFile.setEnabled(!service);
      this.valuesOncePerRow.setEnabled(!service);
      this.remoteAddress.setEnabled(!"Answer calls (server)".equals(mode));
      this.remotePort.setEnabled(!"Answer calls (server)".equals(mode));
      this.remoteRtpAddress.setEnabled(client);
      this.remoteRtpPort.setEnabled(client);
      this.webSocketPath.setEnabled("WS".equals(transportName) || "WSS".equals(transportName));
      // The IP version is only chosen while the local IP is empty, because buildRunArgs writes -ip
      // only in that case.
      this.ipVersion.setEnabled(this.localIp.getText().trim().isEmpty());
      this.checkClientCert.setEnabled(secure && !client);
      this.noServerNameCheck.setEnabled(secure && !"Answer calls (server)".equals(mode));
      // On entering service mode the current checkbox value is saved once and the API is forced
      // on, because a service needs the control API. On leaving, the saved value is put back and
      // the slot cleared; for example, an unchecked box becomes checked in service mode and
      // unchecked again in client mode.
      if (service && this.savedApiOpen == null) {
         this.savedApiOpen = this.openControlApi.isSelected();
         this.openControlApi.setSelected(true);
      } else if (!service && this.savedApiOpen != null) {
         this.openControlApi.setSelected(this.savedApiOpen);
         this.savedApiOpen = null;
      }
      // In service mode the forced checkbox is locked, and -apiKeep is disabled as well because
      // buildRunArgs never writes it for a service.
      this.openControlApi.setEnabled(!service);
      boolean api = this.openControlApi.isSelected();
      this.apiPort.setEnabled(api);
      this.apiHost.setEnabled(api);
      this.apiToken.setEnabled(api);
      this.apiKeepOpen.setEnabled(api && !service);
      this.keyAlgorithm.setEnabled(this.genKeys.isSelected());
      this.keyLength.setEnabled(this.genKeys.isSelected());
      this.daysValid.setEnabled(this.genCrt.isSelected());
      this.domainName.setEnabled(this.genCrt.isSelected());
      // The private key is shared by -genCrt and -addCrt, and the certificate by -addCrt and
      // -addTCA, so each stays enabled for both of its actions.
      this.privateKeyFile.setEnabled(this.genCrt.isSelected() || this.addCrt.isSelected());
      this.publicKeyFile.setEnabled(this.genCrt.isSelected());
      this.certificateFile.setEnabled(this.addCrt.isSelected() || this.addTrustedCa.isSelected());
      this.serialNumber.setEnabled(this.registerSerial.isSelected());
      this.diagZipFile.setEnabled(this.diagBundle.isSelected());

      // Each build method appends to both lists and returns the sentence shown under the problems;
      // the lists start empty on every refresh, so nothing carries over from the previous state.
      List<String> args = new ArrayList<>();
      List<String> problems = new ArrayList<>();
      String explanation;
      if (runMode) {
         explanation = this.buildRunArgs(mode, args, problems);
      } else if ("Convert a capture (pcap) into a scenario".equals(mode)) {
         explanation = this.buildCaptureArgs(args, problems);
      } else if ("Keys and certificates".equals(mode)) {
         explanation = this.buildKeyArgs(args, problems);
      } else {
         explanation = this.buildLicenseArgs(args, problems);
      }
      this.commandArea.setText(this.buildCommandLine(args));
      // Moves the caret to the start so that the beginning of the command is in view after a long
      // text is replaced.
      this.commandArea.setCaretPosition(0);

      // Each problem is a warning line, in a color that depends on the dark theme. User text is
      // HTML-escaped before it enters the label, so a value such as <x> shows literally.
      StringBuilder status = new StringBuilder("<html>");
      for (String problem : problems) {
         status.append("<font color='")
               .append(ButtonStyler.isDark() ? "#FF8A8E" : "#C62828")
               .append("'>&#9888; ").append(escapeHtml(problem))
               .append("</font><br>");
      }
      status.append(escapeHtml(explanation)).append("<br>")
            .append(escapeHtml(this.platformNote()));
      status.append("</html>");
      this.statusLabel.setText(status.toString());
   }

   /**
    * Writes the options of a client, server or service run in a fixed order: scenario, network,
    * users, load, output and control API. Empty text fields add nothing. Number fields with bad
    * text still go into the command but also add a problem, so the user sees both. The returned
    * sentence describes the run and its exit codes.
    */
   private String buildRunArgs(String mode, List<String> args, List<String> problems) {
      boolean client = "Place calls (client)".equals(mode);
      boolean service = "Service: wait for runs from the control API".equals(mode);

      // A service receives its scenario and values with each POST /run, so these options and the
      // missing-scenario problem apply only to client and server runs.
      if (!service) {
         addTextArg(args, "-fs", this.scenarioFile);
         addTextArg(args, "-fv", this.valuesFile);
         addFlag(args, "-fvo", this.valuesOncePerRow);
         if (this.scenarioFile.getText().trim().isEmpty()) {
            problems.add("Choose the scenario file (Scenario tab).");
         }
      }
      addFlag(args, "-noCID", this.noCallId);
      addIntArg(args, "-to", this.timeLimit, problems);

      // The transport is always written, even at its default UDP, so the command does not depend
      // on the last saved choice.
      args.add("-t");
      args.add((String)this.transport.getSelectedItem());
      if (this.localIp.getText().trim().isEmpty()) {
         args.add("-ip");
         args.add((String)this.ipVersion.getSelectedItem());
      }
      addTextArg(args, "-lip", this.localIp);
      addIntArg(args, "-lp", this.localSipPort, problems);
      addIntArg(args, "-lrtp", this.localRtpPort, problems);
      // A server takes no remote address; -rp is written only together with -rip, because a port
      // alone is of no use.
      if (!"Answer calls (server)".equals(mode)) {
         addTextArg(args, "-rip", this.remoteAddress);
         if (!this.remoteAddress.getText().trim().isEmpty()) {
            addIntArg(args, "-rp", this.remotePort, problems);
         }
         if (client && this.remoteAddress.getText().trim().isEmpty()) {
            problems.add("A client needs the remote address (Network tab).");
         }
      }
      // Uses the enabled state set in refreshState, so -rpath appears only for WS and WSS
      // transports.
      if (this.webSocketPath.isEnabled()) {
         addTextArg(args, "-rpath", this.webSocketPath);
      }
      if (client) {
         addTextArg(args, "-rtp_ip", this.remoteRtpAddress);
         addIntArg(args, "-rtp_port", this.remoteRtpPort, problems);
      }
      // Both TLS flags depend on the enabling in refreshState: -cTLS only for a secure transport
      // outside client mode, -noSNC only for a secure transport outside server mode.
      if (this.checkClientCert.isEnabled()) {
         addFlag(args, "-cTLS", this.checkClientCert);
      }
      if (this.noServerNameCheck.isEnabled()) {
         addFlag(args, "-noSNC", this.noServerNameCheck);
      }
      if (this.sipDscp.getSelectedIndex() > 0) {
         args.add("-dscpSip");
         args.add((String)this.sipDscp.getSelectedItem());
      }
      if (this.rtpDscp.getSelectedIndex() > 0) {
         args.add("-dscpRtp");
         args.add((String)this.rtpDscp.getSelectedItem());
      }

      addTextArg(args, "-uf", this.fromUser);
      addTextArg(args, "-ut", this.toUser);
      addTextArg(args, "-au", this.authUser);
      addTextArg(args, "-ap", this.authPassword);

      // Load options are left out for a service, where each POST /run brings its own; -pv and the
      // logging flags below still apply.
      if (!service) {
         addNumberArg(args, "-cps", this.callsPerSecond, problems);
         addIntArg(args, "-mc", this.maxConcurrentCalls, problems);
         addIntArg(args, "-tc", this.totalCalls, problems);
      }
      addFlag(args, "-pv", this.decodeVideo);
      addFlag(args, "-np", this.noProgress);
      addFlag(args, "-log", this.logSip);
      addFlag(args, "-logScen", this.logScenario);
      addFlag(args, "-noChecks", this.noChecks);
      if (this.logLevel.getSelectedIndex() > 0) {
         args.add("-d");
         args.add((String)this.logLevel.getSelectedItem());
      }
      if (!service) {
         addTextArg(args, "-junit", this.junitFile);
         addTextArg(args, "-report", this.csvReportFile);
         addTextArg(args, "-html", this.htmlReportFile);
         addTextArg(args, "-json", this.jsonResultFile);
         addTextArg(args, "-gate", this.ciGate);
      }
      addTextArg(args, "-diag", this.diagZipOnEnd);

      // When the token is given but shorter than 8 characters, for example "abc", it is still
      // written and a problem is added; an empty token is allowed and adds neither.
      if (this.openControlApi.isSelected()) {
         if (this.apiPort.getText().trim().isEmpty()) {
            problems.add("Give the port of the control API (Control API tab).");
         }
         addIntArg(args, "-api", this.apiPort, problems);
         if (!this.apiHost.getText().trim().equals("127.0.0.1")) {
            addTextArg(args, "-apiHost", this.apiHost);
         }
         addTextArg(args, "-apiToken", this.apiToken);
         if (!this.apiToken.getText().trim().isEmpty()
               && this.apiToken.getText().trim().length() < 8) {
            problems.add("The API token must have at least 8 characters.");
         }
         if (!service) {
            addIntArg(args, "-apiKeep", this.apiKeepOpen, problems);
         }
      }

      // A password is only warned about, never removed from the command.
      if (!this.authPassword.getText().trim().isEmpty()) {
         problems.add("The password is visible in the command and in the shell history.");
      }

      if (service) {
         return "The program waits for runs: POST /run with the options of a run (-fs, -rip, -cps ...), GET /status and /metrics while it runs, POST /stop to end.";
      }
      // Example: total calls "10", client mode, remote address "gw", UDP gives "Places 10 call(s)
      // to gw over UDP." followed by the exit code text; in server mode with an empty port it
      // reads "on port the saved SIP port".
      String calls = this.totalCalls.getText().trim().isEmpty()
            ? "the calls" : this.totalCalls.getText().trim() + " call(s)";
      return (client
            ? "Places " + calls + " to " + (this.remoteAddress.getText().trim().isEmpty()
                  ? "the remote address" : this.remoteAddress.getText().trim())
            : "Answers " + calls + " on port " + (this.localSipPort.getText().trim().isEmpty()
                  ? "the saved SIP port" : this.localSipPort.getText().trim()))
            + " over " + this.transport.getSelectedItem()
            + ". Exit code 0: every call passed, 1: a call failed, 2: the run could not start.";
   }

   /**
    * Writes -pcap2scen with the capture path as its positional argument, followed by options that
    * differ from their defaults. A missing capture file gives a placeholder and a problem, so the
    * command shape can still be seen.
    */
   private String buildCaptureArgs(List<String> args, List<String> problems) {
      args.add("-pcap2scen");
      if (this.captureFile.getText().trim().isEmpty()) {
         problems.add("Choose the capture file.");
         args.add("<capture.pcap>");
      } else {
         args.add(this.captureFile.getText().trim());
      }
      // With -list nothing is written, so the output scenario is left out.
      if (!this.listOnly.isSelected()) {
         addTextArg(args, "-fs", this.scenarioOutFile);
      }
      addTextArg(args, "-ep", this.endpoint);
      if (this.dialogType.getSelectedIndex() > 0) {
         args.add("-type");
         args.add((String)this.dialogType.getSelectedItem());
      }
      if (this.callOrder.getSelectedIndex() > 0) {
         args.add("-order");
         args.add((String)this.callOrder.getSelectedItem());
      }
      // An empty or "exact" timing is left out; any other text, such as "none" or "200", is
      // written as typed without a check.
      if (!this.timing.getText().trim().isEmpty()
            && !this.timing.getText().trim().equals("exact")) {
         addTextArg(args, "-timing", this.timing);
      }
      addTextArg(args, "-calls", this.callIds);
      if (this.numbers.getSelectedIndex() > 0) {
         args.add("-numbers");
         args.add((String)this.numbers.getSelectedItem());
      }
      // With -nortp no RTP files are written, so a pcap folder would have no effect and is left
      // out.
      if (!this.noRtp.isSelected()) {
         addTextArg(args, "-pcapdir", this.pcapDir);
      }
      addFlag(args, "-noreorder", this.noReorder);
      addFlag(args, "-nortp", this.noRtp);
      addFlag(args, "-list", this.listOnly);
      addFlag(args, "-y", this.replaceFiles);
      if (this.listOnly.isSelected()) {
         return "Lists the endpoints of the capture and the dialogs of the endpoint; nothing is written.";
      }
      return "Writes a scenario of one endpoint of the capture"
            + (this.noRtp.isSelected() ? "." : ", and its RTP to pcap files.")
            + " It needs no license and opens no window.";
   }

   /**
    * Builds one key action from the selected radio button, checked in group order. The arguments
    * are positional, so their order must match the program's. Empty optional fields take the
    * defaults 2048 and 365, and required ones become placeholders with a problem.
    */
   private String buildKeyArgs(List<String> args, List<String> problems) {
      if (this.genKeys.isSelected()) {
         args.add("-genKeys");
         args.add((String)this.keyAlgorithm.getSelectedItem());
         args.add(this.keyLength.getText().trim().isEmpty()
               ? "2048" : this.keyLength.getText().trim());
         return "Writes a public and a private key file.";
      }
      if (this.genCrt.isSelected()) {
         args.add("-genCrt");
         args.add(valueOrPrompt(this.privateKeyFile, "<private key>",
               "Choose the private key file.", problems));
         args.add(valueOrPrompt(this.publicKeyFile, "<public key>",
               "Choose the public key file.", problems));
         args.add(valueOrPrompt(this.domainName, "<domain>",
               "Give the domain name of the certificate.", problems));
         args.add(this.daysValid.getText().trim().isEmpty()
               ? "365" : this.daysValid.getText().trim());
         return "Creates a self-signed certificate from the key pair.";
      }
      if (this.addCrt.isSelected()) {
         args.add("-addCrt");
         args.add(valueOrPrompt(this.privateKeyFile, "<private key>",
               "Choose the private key file.", problems));
         args.add(valueOrPrompt(this.certificateFile, "<certificate>",
               "Choose the certificate file.", problems));
         return "Saves the certificate and its private key in the keystore of the program, for running as a TLS server.";
      }
      // Reached only when none of the first three buttons is selected, which in the group means
      // "Add a trusted CA certificate".
      args.add("-addTCA");
      args.add(valueOrPrompt(this.certificateFile, "<certificate>",
            "Choose the CA certificate file.", problems));
      return "Adds the certificate to the trusted CAs of the program.";
   }

   /**
    * Chooses one license or info action; when none of the checked buttons is selected, Show
    * Machine-ID is the fallback and -m is written.
    */
   private String buildLicenseArgs(List<String> args, List<String> problems) {
      if (this.registerSerial.isSelected()) {
         args.add("-sn");
         args.add(valueOrPrompt(this.serialNumber, "<serial number>",
               "Give the serial number.", problems));
         return "Registers the program on this computer and prints " + Literals.literal09
               + " or " + Literals.literal01 + ".";
      }
      if (this.showVersion.isSelected()) {
         args.add("-v");
         return "Prints the version.";
      }
      if (this.diagBundle.isSelected()) {
         args.add("-diag");
         args.add(valueOrPrompt(this.diagZipFile, "<file.zip>",
               "Give the name of the zip file.", problems));
         return "Writes one zip with the settings, the logs and the reports (passwords masked), to send with a support question.";
      }
      if (this.showHelp.isSelected()) {
         args.add("-h");
         return "Prints every option of the command line.";
      }
      args.add("-m");
      return "Prints the Machine-ID, which is needed for a serial number.";
   }

   /**
    * Joins the program name and arguments with single spaces. Each argument is quoted for the
    * chosen system, and the .\ or ./ prefix runs the program from the current folder.
    */
   private String buildCommandLine(List<String> args) {
      boolean windows = "Windows".equals((String)this.osChoice.getSelectedItem());
      StringBuilder cmd = new StringBuilder(windows
            ? ".\\SIPInspDlxCLI.exe" : "./SIPInspDlx");
      for (String arg : args) {
         cmd.append(' ');
         // Placeholders in angle brackets are written as they are, unquoted.
         if (arg.startsWith("<") && arg.endsWith(">")) {
            cmd.append(arg);
         } else {
            cmd.append(windows ? quoteWindowsArg(arg) : quoteShellArg(arg));
         }
      }
      return cmd.toString();
   }

   private String platformNote() {
      if ("Windows".equals((String)this.osChoice.getSelectedItem())) {
         return "Run it in the installation folder, in a Command Prompt or PowerShell "
               + "(SIPInspDlxCLI.exe is the console program; SIPInspDlx.exe opens the window).";
      }
      return "Run it in the folder of SIPInspDlx (the program from the Linux/macOS zip); "
            + "it needs Java 17 or newer.";
   }

   /**
    * POSIX single-quoting: every embedded quote closes the string, adds an escaped quote and
    * reopens it, so it's becomes 'it'\''s'.
    */
   private static String quoteShellArg(String arg) {
      return SAFE_SHELL_ARG.matcher(arg).matches() ? arg
            : "'" + arg.replace("'", "'\\''") + "'";
   }

   /**
    * Wraps the argument in double quotes and escapes inner quotes with a backslash, so a b becomes
    * "a b" and say "hi" becomes "say \"hi\"".
    */
   private static String quoteWindowsArg(String arg) {
      return SAFE_WINDOWS_ARG.matcher(arg).matches() ? arg
            : "\"" + arg.replace("\"", "\\\"") + "\"";
   }

   /**
    * Zero or negative means unset; for example 0 with fallback 5060 gives "5060".
    */
   private static String orDefault(int value, int fallback) {
      return String.valueOf(value > 0 ? value : fallback);
   }

   /**
    * Treats both null and the literal text "null" as empty, because restoreFromSettings meets the
    * text "null" in several saved strings.
    */
   private static String nonNullText(String value) {
      return value == null || value.equals("null") ? "" : value;
   }

   private static void addFlag(List<String> args, String flag, JCheckBox box) {
      if (box.isSelected()) {
         args.add(flag);
      }
   }

   /**
    * Trims before testing and before adding, so a field holding only spaces adds nothing and
    * surrounding spaces never reach the command.
    */
   private static void addTextArg(List<String> args, String flag, JTextField field) {
      if (!field.getText().trim().isEmpty()) {
         args.add(flag);
         args.add(field.getText().trim());
      }
   }

   /**
    * Accepts only digits after trimming, so "30" passes and "-1", "3.5" or "1 000" add a problem.
    * The value is then added as it is either way.
    */
   private static void addIntArg(
         List<String> args, String flag, JTextField field, List<String> problems) {
      if (!field.getText().trim().isEmpty()
            && !field.getText().trim().matches("\\d+")) {
         problems.add(flag + " takes a whole number, not \""
               + field.getText().trim() + "\".");
      }
      addTextArg(args, flag, field);
   }

   /**
    * Accepts digits with an optional fraction, so "2", "0.5" and "10.25" pass while ".5", "1e3"
    * and "1,5" add a problem. As with addIntArg, the text is added regardless.
    */
   private static void addNumberArg(
         List<String> args, String flag, JTextField field, List<String> problems) {
      if (!field.getText().trim().isEmpty()
            && !field.getText().trim().matches("\\d+(\\.\\d+)?")) {
         problems.add(flag + " takes a number, not \""
               + field.getText().trim() + "\".");
      }
      addTextArg(args, flag, field);
   }

   /**
    * Used for positional arguments, which cannot be left out: an empty field gives the placeholder
    * and records the problem, and otherwise gives the trimmed text.
    */
   private static String valueOrPrompt(
         JTextField field, String placeholder, String problem, List<String> problems) {
      if (field.getText().trim().isEmpty()) {
         problems.add(problem);
         return placeholder;
      }
      return field.getText().trim();
   }

   /**
    * The ampersand is replaced first; otherwise the entities made for < and > would be escaped a
    * second time.
    */
   private static String escapeHtml(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   private static JPanel newGridPanel() {
      return new JPanel(new MigLayout("insets 10, wrap 3", "[right][grow, fill][]"));
   }

   /**
    * Wraps the escaped text in html tags so that the label can wrap long notes; the grey tone
    * depends on whether the dark theme is active.
    */
   private static JLabel htmlNoteLabel(String text) {
      JLabel label = new JLabel("<html>" + escapeHtml(text) + "</html>");
      label.setForeground(ButtonStyler.isDark()
            ? new Color(0xA0A0A8) : new Color(0x606068));
      return label;
   }

   /**
    * Every text field is given a DocumentChangeListener built with this dialog; fields are created
    * through this method in the field initializers.
    */
   private JTextField newTextField(int columns) {
      JTextField field = new JTextField(columns);
      field.getDocument().addDocumentListener(new DocumentChangeListener(this));
      return field;
   }

   /**
    * Checkboxes, radio buttons and combo boxes made here all call refreshState on action, so any
    * change in them rebuilds the command at once.
    */
   private JCheckBox newCheckBox(String text) {
      JCheckBox box = new JCheckBox(text);
      box.addActionListener(e -> this.refreshState());
      return box;
   }

   private JRadioButton newRadioButton(String text) {
      JRadioButton button = new JRadioButton(text);
      button.addActionListener(e -> this.refreshState());
      return button;
   }

   /**
    * Turns a saved DSCP number into an item text: 0 gives "Off", and any other value gives the
    * formatDscp text cut at its first " (". If no item matches, that text is appended and
    * selected, so a saved value outside the list is still shown and written.
    */
   private static void selectCodecByIndex(JComboBox box, int dscp) {
      String value = dscp == 0 ? "Off"
            : DscpMarker.formatDscp(dscp).replaceAll(" \\(.*", "");
      for (int i = 0; i < box.getItemCount(); ++i) {
         if (((String)box.getItemAt(i)).equals(value)) {
            box.setSelectedIndex(i);
            return;
         }
      }
      box.addItem(value);
      box.setSelectedItem(value);
   }

   private JComboBox newComboBox(String... items) {
      JComboBox box = new JComboBox(items);
      box.addActionListener(e -> this.refreshState());
      return box;
   }

   /**
    * A "..." button that chooses a file; a path inside the working folder
    * is written relative to it.
    */
   private JComponent newFileButton(JTextField target, boolean forSaving) {
      JButton button = new JButton("...");
      button.setToolTipText(forSaving ? "Choose where to write the file" : "Choose the file");
      button.addActionListener(e -> {
         File current = target.getText().trim().isEmpty()
               ? new File(".") : new File(target.getText().trim());
         JFileChooser chooser = new JFileChooser(
               current.isDirectory() ? current : current.getAbsoluteFile().getParentFile());
         if (!target.getText().trim().isEmpty() && !current.isDirectory()) {
            chooser.setSelectedFile(current.getAbsoluteFile());
         }
         int choice = forSaving ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
         if (choice == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            // new File(".") made absolute ends in "/.", so its parent is the working folder
            // itself. For example, with working folder /home/u/app, choosing
            // /home/u/app/scen/a.xml writes "scen/a.xml"; a file outside the folder keeps its
            // absolute path.
            String folderPrefix = new File(".").getAbsoluteFile().getParentFile().getPath() + File.separator;
            String path = selected.getAbsolutePath();
            if (path.startsWith(folderPrefix)) {
               path = path.substring(folderPrefix.length());
            }
            // Backslashes become forward slashes, so on Windows C:\other\a.xml is shown as
            // C:/other/a.xml.
            target.setText(path.replace('\\', '/'));
         }
      });
      return button;
   }
}
