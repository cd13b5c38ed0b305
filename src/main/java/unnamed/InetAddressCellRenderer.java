/*
 * Renders each list item, which must be an InetAddress or a ClassCastException follows, as its
 * numeric host address, using the list's selection colours for the selected row. Rendering a
 * selected row also stores that address in Settings.localAddress, so the list selection reaches
 * Settings whenever that cell is painted.
 */
package unnamed;

import java.awt.Component;
import java.net.InetAddress;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class InetAddressCellRenderer extends JLabel implements ListCellRenderer {

    @Override
    public final Component getListCellRendererComponent(JList list, Object object, int integer, boolean flag, boolean flag1) {
        setText (((InetAddress) object).getHostAddress());
        if (flag) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            Settings.getInstance().localAddress = (InetAddress) object;
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setEnabled(list.isEnabled());
        // A JLabel paints its background colour only when opaque.
        setOpaque(true);
        return this;
    }
}
