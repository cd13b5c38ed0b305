/*
 * Shows the message from the version file in a fixed-size, word-wrapped text area. If there is no
 * message, the frame is disposed unseen and the owner window is shown at once. Once the frame is
 * shown, the OK button and the close box both dispose it, and each path makes the owner visible
 * again.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import net.miginfocom.swing.MigLayout;

public final class MessageFrame extends JFrame {

    /**
     * Package-visible so the OK and close listeners can show this window again.
     */
    MainFrame owner;

    public MessageFrame(MainFrame owner) {
        this.owner = owner;

        this.setLocationRelativeTo(null);
        MainFrame.applyIcons(this);

        this.initComponents();

        // show the message to users if the version file had one
        if (VersionChecker.updateMessage != null) {
            this.messageArea.setText(VersionChecker.updateMessage);
            this.setVisible(true);
        } else {
            // Disposing a frame that was never shown is not relied on to fire windowClosed, so the
            // owner is shown directly here.
            this.dispose();
            owner.setVisible(true);
        }
    }

    private JToggleButton okButton;
    private JScrollPane scrollPane;
    private JTextArea messageArea;

    private void initComponents() {
        this.okButton = new JToggleButton();
        this.scrollPane = new JScrollPane();
        this.messageArea = new JTextArea();

        // DISPOSE_ON_CLOSE makes the close box fire windowClosed, which MessageFrameCloseListener
        // uses to show the owner.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("Message to users....");
        this.setResizable(false);
        this.addWindowListener(new MessageFrameCloseListener(this));

        this.okButton.setText("OK");
        this.okButton.addActionListener(new MessageFrameOkListener(this));

        this.messageArea.setBackground(new Color(212, 208, 200));
        this.messageArea.setEditable(false);
        this.messageArea.setFont(new Font("Arial", Font.PLAIN, 12));
        ButtonStyler.applyStyle(this.messageArea);
        this.messageArea.setLineWrap(true);
        this.messageArea.setWrapStyleWord(true);
        this.scrollPane.setViewportView(messageArea);

        this.setLayout(new MigLayout(""));
        // The exclamation marks fix the scroll pane at 400 by 200 pixels, so long messages scroll
        // instead of growing the frame.
        this.add(this.scrollPane, "w 400!, h 200!, wrap");
        this.add(this.okButton, "center");

        this.pack();
    }
}
