/*
 * About action that creates a fresh AboutDialog on each click and centres it over the main frame.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutListener implements ActionListener {

    private MainFrame frame;

    AboutListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        AboutDialog dialog = new AboutDialog(frame);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

}
