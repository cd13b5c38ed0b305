/*
 * Tools item whose listener reads mainWindow only when clicked, so setting the field after the
 * listener is attached still works.
 */
package unnamed;

import javax.swing.JMenuItem;

public final class SdpCalculatorItem extends JMenuItem {

    MainFrame mainWindow;

    public SdpCalculatorItem(MainFrame mainWindow) {
        super();
        setText("SDP Calculator");

        addActionListener(new SdpCalculatorListener(this));

        this.mainWindow = mainWindow;
    }
}
