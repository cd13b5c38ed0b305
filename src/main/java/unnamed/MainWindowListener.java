/*
 * Window listener that acts only on deiconify: it shows programPanel's restoreMenuItem again when
 * that item exists, and ignores every other window event.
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
    // when the frame is restored, show the restore menu item again if there is one
    @Override
    public final void windowDeiconified(WindowEvent event) {
        // restoreMenuItem may be null, and this check keeps deiconify from throwing when no
        // restore item exists.
        if (frame.mainPanel.programPanel.restoreMenuItem != null) {
            frame.mainPanel.programPanel.restoreMenuItem.setVisible(true);
        }
    }
    @Override
    public final void windowIconified(WindowEvent event) { ; }
    @Override
    public final void windowOpened(WindowEvent event) { ; }

}
