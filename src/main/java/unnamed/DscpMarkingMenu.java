/*
 * Builds SIP and RTP submenus of radio items for DSCP values once DscpMarker.loadDscpSettings has
 * run, so buildMenu marks the sipDscp or rtpDscp value that Settings then holds. Each item gets
 * its own DscpValueListener, bound to that item's value and protocol.
 */
package unnamed;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public final class DscpMarkingMenu extends JMenu {

    public DscpMarkingMenu() {
        super();
        setText("DSCP Marking");
        setToolTipText("Mark the SIP and RTP packets for priority (QoS) in the network; used from the next run");

        // start from the saved markings
        
        DscpMarker.loadDscpSettings();

        add(buildMenu("SIP", new int[]{0, 24, 26, 40, 46}, true));
        add(buildMenu("RTP", new int[]{0, 46, 34, 40}, false));
    }

    /**
     * One ButtonGroup per submenu keeps a single value selected. Example: with sipDscp 10, none of
     * 0, 24, 26, 40 or 46 match, so a sixth, selected item for 10 is appended.
     */
    private JMenu buildMenu(String title, int[] values, boolean sip) {
        JMenu menu = new JMenu(title);
        int current = sip ? Settings.getInstance().sipDscp : Settings.getInstance().rtpDscp;
        ButtonGroup group = new ButtonGroup();

        boolean found = false;
        
        for (int value : values) {
            found |= (value == current);
            menu.add(createItem(group, value, value == current, sip));
        }
        
        if (!found) { // the current value is not among the listed ones; show it as well
            menu.add(createItem(group, current, true, sip));
        }
        
        return menu;
    }

    private JRadioButtonMenuItem createItem(ButtonGroup group, int dscp, boolean selected, boolean sip) {
        // 0 is labelled Off with no suffix; 46, 34, 24 and 26 add the listed descriptions to the
        // formatted value, and other values get none.
        String label = (dscp == 0) ? "Off" : DscpMarker.formatDscp(dscp);

        if (dscp == 46) {
            label += " - Expedited Forwarding";
        } else if (dscp == 34) {
            label += " - video";
        } else if (dscp == 24 || dscp == 26) {
            label += " - signaling";
        }

        JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, selected);
        group.add(item);

        item.addActionListener(new DscpValueListener(this, sip, dscp));

        return item;
    }
}
