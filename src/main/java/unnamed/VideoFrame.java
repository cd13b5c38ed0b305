/*
 * Standalone window holding a VideoPanel that is registered with VideoReceiver on construction and
 * unregistered when the window closes.
 */
package unnamed;

import java.awt.Dialog;

import javax.swing.JFrame;

/** Standalone frame for viewing received video */
public final class VideoFrame extends JFrame {
    final VideoPanel panel = new VideoPanel(false);

    private static VideoFrame instance;

    /**
     * Reuses the open window; a disposed window is no longer displayable, so closing and reopening
     * builds a fresh frame with a new registration.
     */
    public static void showFrame() {
        if (instance == null || !instance.isDisplayable()) {
            instance = new VideoFrame();
        }
        instance.setVisible(true);
        instance.toFront();
    }

    public VideoFrame() {
        super(AppInfo.appName + " - Video");
        // Excluded from application-modal blocking so it stays usable while a modal dialog is
        // open.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        MainFrame.applyIcons(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        add(panel);
        pack();
        setLocationByPlatform(true);
        VideoReceiver.addListener(panel);
        addWindowListener(new VideoFrameCloseListener(this));
    }
}
