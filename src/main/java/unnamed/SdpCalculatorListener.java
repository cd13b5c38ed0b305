/*
 * Opens a new SDP calculator dialog for the main window on each click, placed over that window
 * before it is shown.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SdpCalculatorListener implements ActionListener {

    private SdpCalculatorItem item;

    SdpCalculatorListener(SdpCalculatorItem item) {
        this.item = item;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SdpCalculatorDialog dialog = new SdpCalculatorDialog((MainFrame) item.mainWindow);
        dialog.setLocationRelativeTo(item.mainWindow);
        dialog.setVisible(true);
    }
}
