/*
 * Whether and where received video is shown: -pv and -nv, the Video tab's checkbox, the tab and the
 * Large view window showing the pictures a VideoReceiver decodes; and waitVideo=n;timeout=ms,
 * which fails the call when the pictures do not come in time and does not wait with video off.
 * The windows need a display (Xvfb); without one that test is skipped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class VideoViewTest {

    static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = button((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static VideoPanel videoPanel(Container container) {
        for (Component component : container.getComponents()) {
            VideoPanel found = component instanceof VideoPanel ? (VideoPanel) component
                    : component instanceof Container ? videoPanel((Container) component) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void screenshot(Component component, String name) throws Exception {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> component.paint(image.getGraphics()));
        new File("target/screens").mkdirs();
        ImageIO.write(image, "png", new File("target/screens/" + name + ".png"));
    }

    @Test
    void videoSwitchedByTheOptionsAndTheTabsCheckbox() throws Exception {
        CommandLineRunner cli = new CommandLineRunner(new String[0]);
        assertNull(cli.checkRunArgs(new String[]{"-pv"}));
        assertTrue(Settings.getInstance().videoOn);
        assertNull(cli.checkRunArgs(new String[]{"-pv", "-nv"}));
        assertFalse(Settings.getInstance().videoOn);

        VideoScenarioPanel[] tab = new VideoScenarioPanel[1];
        SwingUtilities.invokeAndWait(() -> tab[0] = new VideoScenarioPanel());
        AbstractButton box = button(tab[0], "Process video packets");
        assertFalse(box.isSelected());
        SwingUtilities.invokeAndWait(box::doClick);
        assertTrue(Settings.getInstance().videoOn);
    }

    @Test
    void picturesShownInTheTabAndTheLargeView() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Settings.getInstance().videoOn = true;
        JFrame frame = new JFrame("Video tab");
        VideoScenarioPanel[] tab = new VideoScenarioPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            tab[0] = new VideoScenarioPanel();
            frame.add(tab[0]);
            frame.pack();
            frame.setVisible(true);
            button(tab[0], "Large view...").doClick();
        });
        VideoFrame large = null;
        for (Window window : Window.getWindows()) {
            if (window instanceof VideoFrame && window.isVisible()) {
                large = (VideoFrame) window;
            }
        }
        assertNotNull(large);
        VideoReceiver receiver = new VideoReceiver("7");
        try {
            int seq = 1;
            List<List<byte[]>> frames = VideoReceiveTest.encode(3);
            for (int f = 0; f < frames.size(); f++) {
                for (byte[] packet : VideoReceiveTest.packets(frames.get(f), seq, f * 3600L)) {
                    receiver.onPacket(packet, packet.length);
                    seq++;
                }
            }
            VideoFrame window = large;
            VideoPanel shown = videoPanel(tab[0]);
            VideoReceiveTest.waitFor(() -> window.panel.captionText.contains("3 pictures") && shown.captionText.contains("3 pictures"));
            assertTrue(window.panel.captionText.startsWith("Call 7: 64x48"), window.panel.captionText);
            assertTrue(shown.captionText.contains("3 pictures decoded"), shown.captionText);
            Thread.sleep(300);
            screenshot(frame, "video-tab");
            screenshot(window, "video-window");
            // closed, the window no longer gets pictures
            SwingUtilities.invokeAndWait(window::dispose);
            SwingUtilities.invokeAndWait(() -> { });
            for (byte[] packet : VideoReceiveTest.packets(VideoReceiveTest.encode(1).get(0), seq, 4 * 3600L)) {
                receiver.onPacket(packet, packet.length);
            }
            VideoReceiveTest.waitFor(() -> shown.captionText.contains("4 pictures"));
            assertTrue(shown.captionText.contains("4 pictures"), shown.captionText);
            assertTrue(window.panel.captionText.contains("3 pictures"), window.panel.captionText);
        } finally {
            receiver.stop();
            frame.dispose();
        }
    }

    @Test
    void waitVideoFailsTheCallAfterItsTimeout() throws Exception {
        Settings.getInstance().totalCalls = 2;
        CallEngineTest.load("waitVideo;timeout=100");
        assertTrue(EntryRegistry.getEntry(0).getText().contains("waitVideo=1;timeout=100"), "a timeout alone keeps one picture");
        CallEngineTest.load("waitVideo=2;timeout=100");
        assertTrue(EntryRegistry.getEntry(0).getText().contains("waitVideo=2;timeout=100"));
        CallEngineTest.Run run = new CallEngineTest.Run(new CallEngineTest.SentPackets());
        // with video off it does not wait
        Settings.getInstance().videoOn = false;
        CallSession call = new CallSession(run);
        run.calls.addCall(call, call.callId, true);
        call.start();
        assertTrue(call.isEnded());
        assertEquals(1, EntryRegistry.getEntry(0).executionCount.get());

        Settings.getInstance().videoOn = true;
        call = new CallSession(run);
        run.calls.addCall(call, call.callId, true);
        call.start();
        call.poll();
        assertFalse(call.isEnded());
        Thread.sleep(150);
        call.poll();
        assertTrue(call.isEnded());
        assertEquals(1, EntryRegistry.getEntry(0).executionCount.get());
    }
}
