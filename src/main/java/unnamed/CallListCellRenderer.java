/*
 * Renders each entry of the call list with the default list look, but shows the text "No call yet"
 * in place of a null entry.
 */
package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * The renderer of the call list, replacing a null entry by a text saying that there is no call yet.
 */
final class CallListCellRenderer extends DefaultListCellRenderer {
    /** The enclosing dialog. */
    private CallFlowDialog owner;

    /** The single constructor. */
    CallListCellRenderer(CallFlowDialog owner) {
        this.owner = owner;
    }

    @Override
    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
                                                        boolean hasFocus) {
        // The string itself is passed to the default renderer instead of the null value, so the
        // placeholder is drawn like any other entry; every other entry shows its toString text,
        // for a LabelledCall "label: summary".
        return super.getListCellRendererComponent(list, value == null ? "No call yet" : value.toString(), index,
                selected, hasFocus);
    }
}
