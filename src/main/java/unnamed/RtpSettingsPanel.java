/*
 * Builds the RTP tab, where the user picks one of four exclusive actions (speech, pcap playback,
 * RTP echo or digit dialing) and turns that choice into a scenario entry. All four radio buttons
 * share one ButtonGroup. Each radio button's listener calls updateFieldStates, so only the inputs
 * of the chosen mode can be edited. commit checks those inputs and stops at the first failure: it
 * shows an error dialog and returns the tree unchanged. Otherwise it builds a command string,
 * hands the entry to EntryRegistry and refreshes the tree.
 */
package unnamed;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class RtpSettingsPanel extends ActionPanel {

    private ButtonGroup buttonGroup;

    private JTextField digitsField;

    /**
     * Package-private because PcapFileChooserListener writes the chosen file path into it.
     */
    JTextField pcapPathField;

    private JButton browseButton;

    private JLabel noteLabel;

    private JRadioButton playPcapRadio;

    private JTextField payloadTypeField;

    private JRadioButton dialDigitsRadio;

    private JRadioButton speechRadio;

    private JRadioButton rtpEchoRadio;

    private JTextField playoutDurationField;

    public RtpSettingsPanel() {
        setName("RTP");
        final String constraints = "fillx, ins 8, gap 10 6";
        final String columnConstraints = "[][grow,fill]";
        final String rowConstraints = "[][][][]";

        setLayout(new MigLayout(constraints, columnConstraints, rowConstraints));
        buttonGroup = new ButtonGroup();

        speechRadio = new JRadioButton("Speech");
        // Speech starts selected, and a ButtonGroup cannot be cleared by clicking, so exactly one
        // mode is always selected. commit relies on this when its final else branch treats the
        // remaining case as Dial Digits.
        speechRadio.setSelected(true);
        speechRadio.addActionListener(new RtpSpeechListener(this));
        buttonGroup.add(speechRadio);
        add(speechRadio, "cell 0 0, aligny center");

        noteLabel = new JLabel("Only works with G.711 u/aLaw and G.729");
        add(noteLabel, "cell 1 0");

        playPcapRadio = new JRadioButton("Play pcap");
        buttonGroup.add(playPcapRadio);
        playPcapRadio.addActionListener(new RtpPlayPcapListener(this));
        add(playPcapRadio, "cell 0 1, aligny center");

        JPanel pcapPathPanel = new JPanel(new MigLayout("ins 0, gap 6", "[grow,fill][]unrel[]rel[]", "[]"));
        pcapPathPanel.setOpaque(false);

        pcapPathField = new JTextField(10);
        pcapPathField.setEnabled(false);
        pcapPathPanel.add(pcapPathField, "growx");

        browseButton = new JButton("...");
        browseButton.setEnabled(false);
        browseButton.addActionListener(new PcapFileChooserListener(this));
        pcapPathPanel.add(browseButton, "w 32!");

        // Unlike the path field, this field is not disabled here; the updateFieldStates call at
        // the end of the constructor disables it while Speech is selected.
        playoutDurationField = new JTextField(5);
        playoutDurationField.setToolTipText("RTP playout duration in [ms]");
        pcapPathPanel.add(playoutDurationField, "w 60!");
        pcapPathPanel.add(new JLabel("[ms]"));

        add(pcapPathPanel, "cell 1 1, growx");

        rtpEchoRadio = new JRadioButton("RTP Echo");
        buttonGroup.add(rtpEchoRadio);
        rtpEchoRadio.addActionListener(new RtpEchoListener(this));
        add(rtpEchoRadio, "cell 0 2, aligny center");

        dialDigitsRadio = new JRadioButton("Dial Digits");
        buttonGroup.add(dialDigitsRadio);
        dialDigitsRadio.addActionListener(new RtpDialListener(this));
        add(dialDigitsRadio, "cell 0 3, aligny center");

        JPanel digitPanel = new JPanel(new MigLayout("ins 0, gap 6", "[grow,fill]unrel[right][]", "[]"));
        digitPanel.setOpaque(false);

        digitsField = new JTextField(10);
        digitPanel.add(digitsField, "growx");

        digitPanel.add(new JLabel("PT:"));
        payloadTypeField = new JTextField(3);
        // The default 101 lies inside the 0 to 127 range that commit accepts for the payload type.
        payloadTypeField.setText("101");
        digitPanel.add(payloadTypeField, "w 50!");

        add(digitPanel, "cell 1 3, growx");

        // Must run after every field and radio button exists, because it reads the radios and
        // enables or disables each input to match the starting Speech mode.
        updateFieldStates();
    }

    /**
     * Derives each input's enabled state from the radio selection alone, so it can be called any
     * number of times. Pcap mode enables the path, browse button and duration. Dial mode enables
     * digits and payload type. Speech and Echo leave all five disabled.
     */
    final void updateFieldStates() {
        boolean pcapMode = playPcapRadio.isSelected();
        boolean dialMode = dialDigitsRadio.isSelected();

        pcapPathField.setEnabled(pcapMode);
        browseButton.setEnabled(pcapMode);
        playoutDurationField.setEnabled(pcapMode);

        digitsField.setEnabled(dialMode);
        payloadTypeField.setEnabled(dialMode);

    }

    @Override
    public final JTree commit(JTree tree) {
        ScenarioEntry entry;
        if (playPcapRadio.isSelected()) {
            String pcapPath = pcapPathField.getText().trim();
            // Rejects a blank path and any path that is not an existing regular file, such as a
            // directory or a missing file.
            if (pcapPath.isEmpty() || !new File(pcapPath).isFile()) {
                ErrorDialogs.showErrorText("Choose an existing pcap or video file", "RTP validation");
                return tree;
            }

            String duration = playoutDurationField.getText().trim();
            // An empty duration is allowed and is left out of the command. "500" passes; "-5",
            // "abc" and "3000000000" fail, the last because Integer.parseInt overflows.
            if (!duration.isEmpty() && !isIntInRange(duration, Integer.MAX_VALUE)) {
                ErrorDialogs.showErrorText("RTP playout duration must be a non-negative number of milliseconds",
                        "RTP validation");
                return tree;
            }
            // For example, a.pcap with duration 500 gives "cmd_PlayPcap=a.pcap;duration=500", and
            // with an empty duration just "cmd_PlayPcap=a.pcap".
            entry = new PlayPcapCommand("cmd_PlayPcap=" + pcapPath + (duration.isEmpty() ? "" : ";duration=" + duration));
        } else if (rtpEchoRadio.isSelected()) {
            entry = new RtpEchoCommand("cmd_RTPEcho");
        } else if (speechRadio.isSelected()) {
            entry = new RtpSpeechCommand("cmd_RTPSpeech");
        } else {
            String digits = digitsField.getText().trim();
            String payloadType = payloadTypeField.getText().trim();
            if (digits.isEmpty()) {
                ErrorDialogs.showErrorText("Enter digits to dial", "RTP validation");
                return tree;
            }

            // The whole string must be a run of single DTMF symbols (0-9, *, #, A-D) or bracketed
            // tokens with no whitespace or nested brackets. "12[x]3#" passes; "1 2", "[a b]" and
            // "[]" fail.
            if (!digits.matches("(?:[0-9*#A-D]|\\[[^\\[\\]\\s]+\\])+")) {
                ErrorDialogs.showErrorText("Digits may contain 0-9, *, #, A-D, or scenario keywords that resolve to digits",
                        "RTP validation");
                return tree;
            }

            // An empty payload type throws NumberFormatException inside isIntInRange and so fails
            // as well.
            if (!isIntInRange(payloadType, 127)) {
                ErrorDialogs.showErrorText("The telephone-event payload type must be an integer from 0 to 127",
                        "RTP validation");
                return tree;
            }

            // For example, digits 123 with the default payload type give
            // "cmd_DialDigits=123;PT=101".
            entry = new DialDigitsCommand("cmd_DialDigits=" + digits + ";PT=" + payloadType);
        }

        // Reached only after the chosen mode's checks pass; every failure path above has already
        // returned.
        EntryRegistry.insertEntry(entry, tree);
        EntryRegistry.populateTree(tree);

        return tree;
    }

    /**
     * Accepts only text that Integer.parseInt reads as a number from 0 to max inclusive. Signs,
     * spaces and values beyond int range give false rather than an exception.
     */
    private static boolean isIntInRange(String value, int max) {
        try {
            int number = Integer.parseInt(value);
            return number >= 0 && number <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
