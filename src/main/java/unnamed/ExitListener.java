/*
 * Exit menu action: closes the transport opened by Next, if any, disposes the frame and ends the
 * program, as the title-bar close button (EXIT_ON_CLOSE) does.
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
        if (frame.mainPanel.session != null) {
            frame.mainPanel.session.close();
        }
        frame.dispose();
        System.exit(0);
    }

}
