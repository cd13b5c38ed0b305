/*
 * Menu action for Load Values that forwards each click to the frame's loadValues chooser flow.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoadValuesListener implements ActionListener {

    private MainFrame frame;

    LoadValuesListener(final MainFrame menu) {
        frame = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        frame.loadValues();
    }

}
