/*
 * Shows the incoming video picture with its caption, a checkbox that turns video processing on or
 * off in the shared Settings, and a button that opens a larger view. It also holds two spinners
 * that define a wait-for-video scenario entry. The constructor registers its VideoPanel as
 * VideoReceiver's global listener, so received video is drawn here. commit turns the spinner
 * values into a WaitVideoCommand and adds it to the scenario tree through EntryRegistry.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import net.miginfocom.swing.MigLayout;

public final class VideoScenarioPanel extends ActionPanel {

    private final VideoPanel incomingVideo = new VideoPanel(true);
    /**
     * Number of pictures to wait for: starts at 1, allowed range 1 to 100000, step 1.
     */
    private final JSpinner waitSpinner = new JSpinner
            (new SpinnerNumberModel(1, 1, 100000, 1));
    /**
     * Timeout in seconds: 15 by default, allowed range 1 to 3600; commit converts it to
     * milliseconds.
     */
    private final JSpinner timeoutSpinner = new JSpinner
            (new SpinnerNumberModel(15, 1, 3600, 1));

    public VideoScenarioPanel() {
        this.setName("Video");
        this.setLayout(new MigLayout("ins 8, gap 12 8", "[][grow]", "[grow]"));

        JPanel picture = new JPanel(new MigLayout("ins 4", "[]", "[]"));
        picture.setOpaque(false);
        picture.setBorder(BorderFactory.createTitledBorder("Incoming video"));
        picture.add(this.incomingVideo);
        this.add(picture, "cell 0 0, top");

        JPanel side = new JPanel(new MigLayout("ins 0, gap 8", "[grow]", "[][][]push"));
        side.setOpaque(false);
        // deriveFont(0) keeps the caption's current size and sets the plain style, since 0 is
        // Font.PLAIN.
        this.incomingVideo.caption.setFont(this.incomingVideo.caption.getFont().deriveFont(0));
        side.add(this.incomingVideo.caption, "growx, wrap");

        String helpText = "<html>Holds the call until this many pictures of the<br>"
                + "incoming video are decoded.<br>"
                + "The call fails if they do not arrive in time.</html>";
        JPanel wait = new JPanel(new MigLayout("ins 6, gap 6", "[][][][][]push", "[]"));
        wait.setBorder(BorderFactory.createTitledBorder("Scenario entry"));
        wait.add(new JLabel("Wait for"));
        wait.add(this.waitSpinner, "w 56!");
        wait.add(new JLabel("pictures, max"));
        wait.add(this.timeoutSpinner, "w 56!");
        wait.add(new JLabel("s"));
        wait.setToolTipText(helpText);
        this.waitSpinner.setToolTipText(helpText);
        this.timeoutSpinner.setToolTipText("The call fails if the pictures do not come within this time");
        side.add(wait, "growx, wrap");

        // Starts from the current Settings.videoOn value; VideoProcessCheckListener writes each
        // change back to Settings.
        JCheckBox video = new JCheckBox("Process video packets", Settings.getInstance().videoOn);
        video.setToolTipText("When cleared the received video is not decoded or shown, "
                + "it is counted and dropped. The calls still offer a video port, send "
                + "video (for example a pcap file) and ask the remote side to send it "
                + "(same as the -nv command line option)");
        video.addActionListener(new VideoProcessCheckListener(this, video));

        JButton large = new JButton("Large view...");
        large.setToolTipText("Show the video in a window of its own");
        large.addActionListener(new LargeViewListener(this));

        JPanel line = new JPanel(new MigLayout("ins 0", "[grow][]", "[]"));
        line.setOpaque(false);
        line.add(video, "growx");
        line.add(large);
        side.add(line, "growx");

        this.add(side, "cell 1 0, grow, top");

        // Routes video delivered by VideoReceiver into incomingVideo once the panel is fully
        // built.
        VideoReceiver.setGlobalListener(this.incomingVideo);
    }

    /**
     * Static entry point that LargeViewListener calls; it delegates to VideoFrame.showFrame.
     */
    static void openLargeView() {
        VideoFrame.showFrame();
    }

    @Override
    public final JTree commit(JTree root) {
        // The spinner model holds Integers, so the cast and the multiplication yield milliseconds.
        // For example, 1 picture and 15 s build 'waitVideo=1;timeout=15000'.
        String identifier = "waitVideo=" + this.waitSpinner.getValue()
                + ";timeout=" + 1000 * (Integer) this.timeoutSpinner.getValue();
        ScenarioEntry act = new WaitVideoCommand(identifier);
        EntryRegistry.insertEntry(act, root);
        EntryRegistry.populateTree(root);

        return root;
    }
}
