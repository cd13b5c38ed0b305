/*
 * Find & Replace action that builds a new FindReplaceDialog on every click, bound to the program
 * panel and its localAddress, and centres it over the frame.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FindReplaceListener implements ActionListener {

    private MainFrame frame;

    FindReplaceListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // open a search & replace window

        FindReplaceDialog replSrch = new FindReplaceDialog(frame.mainPanel.programPanel, frame.mainPanel.programPanel.messageArea);
        replSrch.setLocationRelativeTo(frame);
        replSrch.setVisible(true);
        // The buttons are enabled only after the dialog has been made visible.
        replSrch.enableButtons();
    }

}
