/*
 * Window listener that acts only on deiconify: it shows programPanel's run window (runScreen),
 * hidden by its Hide button, again when there is one, and ignores every other window event.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

final class MainWindowListener implements WindowListener {

    private MainFrame frame;

    MainWindowListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void windowActivated(WindowEvent event) { ; }
    @Override
    public final void windowClosed(WindowEvent event) { ; }
    @Override
    public final void windowClosing(WindowEvent event) { ; }
    @Override
    public final void windowDeactivated(WindowEvent event) { ; }
    // when the frame is restored, show the hidden run window again if there is one
    @Override
    public final void windowDeiconified(WindowEvent event) {
        // runScreen is null when no run window is open, and this check keeps deiconify from
        // throwing then.
        if (frame.mainPanel.programPanel.runScreen != null) {
            frame.mainPanel.programPanel.runScreen.setVisible(true);
        }
    }
    @Override
    public final void windowIconified(WindowEvent event) { ; }
    @Override
    public final void windowOpened(WindowEvent event) { ; }

}
