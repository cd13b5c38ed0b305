/*
 * Asks whether to download the newer version that VersionChecker found. No disposes the prompt and
 * shows the owner window again. Yes opens a save dialog with a default zip name. An approved name,
 * once any overwrite is confirmed, disposes the prompt and starts a Downloader thread. Refusing
 * the overwrite disposes the prompt and shows the owner.
 */
package unnamed;

import java.awt.Font;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import net.miginfocom.swing.MigLayout;

public final class UpdatePromptFrame extends JFrame {

    /**
     * Package-visible so the No listener can show this window again.
     */
    MainFrame owner;

    /**
     * The frame is built and shown immediately, so VersionChecker.latestVersion must already be
     * set when it is constructed.
     */
    public UpdatePromptFrame(MainFrame owner) {
        this.owner = owner;

        MainFrame.applyIcons(this);
        this.initComponents();

        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    private JToggleButton yesButton, noButton;
    private JPanel messagePanel;
    private JLabel versionLabel, questionLabel, noteLabel;

    private void initComponents() {
        this.setLayout(new MigLayout(""));
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("Version checker");
        this.setResizable(false);
        this.addWindowListener(new UpdatePromptCloseListener(this));

        this.messagePanel = new JPanel(new MigLayout(""));
        this.add(this.messagePanel, "wrap");

        this.versionLabel = new JLabel("A new version (" + VersionChecker.latestVersion + ") of SIP Inspector is available.");
        this.versionLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        this.messagePanel.add(this.versionLabel, "center, wrap");

        this.questionLabel = new JLabel("Would you like to upgrade now?");
        this.questionLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        this.messagePanel.add(this.questionLabel, "center, wrap");

        this.noteLabel = new JLabel("p.s. If you upgrade, make sure to unzip and run a new version ;-)");
        this.noteLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        this.messagePanel.add(this.noteLabel, "wrap");

        JPanel southPanel = new JPanel(new MigLayout("fillx"));
        this.noButton = new JToggleButton("No");
        this.noButton.addActionListener(new UpdatePromptNoListener(this));
        southPanel.add(this.noButton);

        this.yesButton = new JToggleButton("Yes");
        this.yesButton.addActionListener(new UpdatePromptYesListener(this));
        southPanel.add(this.yesButton, "right");

        this.add(southPanel, "grow");
        this.pack();
    }

    /**
     * The default name matches the one VersionChecker puts on the download URL. For example,
     * version 7.2 on a system whose os.name lacks "win" gives "SIPInspectorDeluxe_7.2_OS.zip".
     */
    final void saveNewVersion() {
        JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
        fileChooser.setDialogTitle("Save new version");
        String fileName = "SIPInspectorDeluxe_" + VersionChecker.latestVersion;
        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            fileName = fileName + "_OS";
        }
        fileName = fileName + ".zip";
        fileChooser.setSelectedFile(new File(fileName));

        // If the save dialog is cancelled, nothing happens and the prompt stays open for another
        // choice.
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (fileChooser.getSelectedFile().exists()) {
                Object[] buttons = {"Yes", "No"};
                int result = JOptionPane.showOptionDialog(this, "Do you really want to overwrite an existing file?", "Save File", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);

                // showOptionDialog returns 0 only for "Yes"; "No" gives 1 and closing the dialog
                // gives -1. Both of those abandon the update and bring back the owner.
                if (result != 0) {
                    this.dispose();
                    this.owner.setVisible(true);
                    return;
                }
            }

            // The owner is not shown here. Downloader shows it after a failure or cancel, and
            // exits the application after a successful download.
            this.dispose();
            (new Downloader(this.owner, fileChooser)).start();
        }
    }
}
