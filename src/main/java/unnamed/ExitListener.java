/*
 * Exit menu action that calls the frame's dispose rather than taking the EXIT_ON_CLOSE path used
 * by the title-bar close button.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

    private MainFrame frame;

    ExitListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        frame.dispose();
    }

}
