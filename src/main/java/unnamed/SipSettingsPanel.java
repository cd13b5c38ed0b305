/*
 * Builds the SIP tab, where the user sets a message's direction, retransmission, kind (request or
 * response), optional flag and type, and commit turns these into a SipMessage entry in the
 * scenario tree. Listeners on the radio buttons keep the panel consistent: the direction buttons
 * clear Optional and refresh the retransmission tooltip, and the kind buttons refill the type
 * combo. commit reads the combo's editor text, works out the insert position from the tree
 * selection, and rejects a placeholder or a retransmission SipMessage refuses. Only then does it
 * hand the entry to EntryRegistry.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class SipSettingsPanel extends ActionPanel {

    private ButtonGroup directionGroup;

    private JPanel directionPanel;

    private JRadioButton inRadio;

    private JPanel messagePanel;

    private JCheckBox udpRetransCheckBox;

    /**
     * Package-private so the In and Out listeners can clear it when the direction changes.
     */
    JCheckBox optionalCheckBox;

    private JRadioButton outRadio;

    private ButtonGroup messageKindGroup;

    private JRadioButton requestRadio;

    private JRadioButton responseRadio;

    private JPanel retransPanel;

    /**
     * Package-private so the Request and Response listeners can refill its item list.
     */
    JComboBox messageTypeCombo;

    public SipSettingsPanel() {
        setName("SIP");
        final String constraints = "fillx, ins 4, gap 6 4";
        final String columnConstraints = "[grow][grow]";
        final String rowConstraints = "[][]";

        setLayout(new MigLayout(constraints, columnConstraints, rowConstraints));
        directionPanel = new JPanel(new MigLayout("ins 4 6 4 6, gap 24", "[][]push", ""));
        add(directionPanel, "grow, sg 1"); // align sections
        directionGroup = new ButtonGroup();
        inRadio = new JRadioButton();
        inRadio.setText("In");
        inRadio.addActionListener(new SipInListener(this));
        directionGroup.add(inRadio);
        directionPanel.add(inRadio);
        outRadio = new JRadioButton();
        // Out starts selected, so updateRetransTooltips first shows the text for outgoing
        // messages.
        outRadio.setSelected(true);
        outRadio.setText("Out");
        outRadio.addActionListener(new SipOutListener(this));
        directionGroup.add(outRadio);
        directionPanel.add(outRadio);
        directionPanel.setBorder(BorderFactory.createTitledBorder("Direction"));
        directionPanel.setToolTipText("Reference point is your PC");

        retransPanel = new JPanel(new MigLayout("ins 4 6 4 6, gap 8", "[]", "[]"));
        add(retransPanel, "grow, sg 1, wrap");
        retransPanel.setBorder(BorderFactory.createTitledBorder("Retransmission"));
        udpRetransCheckBox = new JCheckBox("RFC 3261 (UDP)");
        retransPanel.add(udpRetransCheckBox);
        // Must come after udpRetransCheckBox and retransPanel are created, since it sets the
        // tooltip on both.
        updateRetransTooltips();

        messagePanel = new JPanel(new MigLayout("ins 4 6 4 6, gap 8 4", "[][][]", "[][]"));
        add(messagePanel, "span 2, grow");
        messageKindGroup = new ButtonGroup();
        requestRadio = new JRadioButton("Request");
        requestRadio.setSelected(true);
        requestRadio.setToolTipText("SIP request");
        requestRadio.addActionListener(new SipRequestListener(this));
        messageKindGroup.add(requestRadio);
        responseRadio = new JRadioButton("Response");
        responseRadio.setToolTipText("SIP response");
        responseRadio.addActionListener(new SipResponseListener(this));
        messageKindGroup.add(responseRadio);
        messagePanel.add(requestRadio);
        messagePanel.add(responseRadio);
        optionalCheckBox = new JCheckBox("Optional");
        optionalCheckBox.addActionListener(new SipOptionalListener(this));
        messagePanel.add(optionalCheckBox, "growx, wrap");
        messageTypeCombo = new JComboBox();
        // Editable, so the user may type a message type that is not in the list; commit reads the
        // typed text.
        messageTypeCombo.setEditable(true);
        messageTypeCombo.setToolTipText("Select message or type custom");
        // Fills the list to match Request, which is selected by default.
        populateRequestTypes();
        messagePanel.add(messageTypeCombo, "span, growx");
        messagePanel.setBorder(BorderFactory.createTitledBorder("Message type"));
        messagePanel.setToolTipText("Select Request vs Response");

        directionGroup.add(inRadio);
        directionGroup.add(outRadio);
        messageKindGroup.add(requestRadio);
        messageKindGroup.add(responseRadio);
    }

    /**
     * Appends without clearing, so a caller other than the constructor must first empty the combo,
     * as SipRequestListener does. The leading "-" is a placeholder that commit rejects.
     */
    final void populateRequestTypes() {
        messageTypeCombo.addItem("-");
        messageTypeCombo.addItem("INVITE");
        messageTypeCombo.addItem("CANCEL");
        messageTypeCombo.addItem("ACK");
        messageTypeCombo.addItem("BYE");
        messageTypeCombo.addItem("REGISTER");
        messageTypeCombo.addItem("OPTIONS");
        messageTypeCombo.addItem("MESSAGE");
        messageTypeCombo.addItem("REFER");
        messageTypeCombo.addItem("SUBSCRIBE");
        messageTypeCombo.addItem("NOTIFY");
        messageTypeCombo.addItem("PING");
        messageTypeCombo.addItem("UPDATE");
        messageTypeCombo.addItem("PRACK");
        messageTypeCombo.addItem("INFO");
    }

    /**
     * Picks the outgoing text unless In is selected; the null check also gives the outgoing text
     * if this runs before inRadio exists.
     */
    final void updateRetransTooltips() {
        String tooltip;
        if (inRadio == null || !inRadio.isSelected()) {
            tooltip = "<html>;retrans: over UDP this message is sent again until it is answered, as RFC 3261 says<br>(a request other than ACK, or a final response to an INVITE; after T1, doubling, for 64*T1).</html>";
        } else {
            tooltip = "<html>;retrans: this message may come again over UDP (the other side sends it until it is answered).<br>A copy is answered as before (the same response, or the ACK again) and is not unexpected.</html>";
        }
        udpRetransCheckBox.setToolTipText(tooltip);
        retransPanel.setToolTipText(tooltip);
    }

    @Override
    public final JTree commit(JTree tree) {
        MessageDirection direction;
        if (inRadio.isSelected()) {
            direction = MessageDirection.IN;
        } else {
            direction = MessageDirection.OUT;
        }

        CharSequence messageType;

        Object selectedMessageTypeObject;
        String selectedMessageType;
        // The editor's item is used instead of the selected item, so custom text the user typed
        // counts even if it was never picked from the list.
        selectedMessageTypeObject = messageTypeCombo.getEditor().getItem();
        if (selectedMessageTypeObject != null) {
            selectedMessageType = selectedMessageTypeObject.toString().trim();
        } else {
            selectedMessageType = "";
        }

        // Both an empty entry and the "-" placeholder are rejected; for example, "  INVITE " is
        // trimmed to "INVITE" and accepted.
        if (!selectedMessageType.toString().isEmpty() && !selectedMessageType.toString().equals("-")) {

            messageType = selectedMessageType;
        } else {
            ErrorDialogs.showErrorText("Please make a valid selection or type own Req/Resp", "Adding entry");
            return tree;
        }

        int[] selectedEntryPaths;
        int selectedEntryIndex;

        // The first selected row becomes the insert index. With no selection the index equals
        // entries.size(), one past the last entry; for example, 4 entries give index 4.
        if (tree.isSelectionEmpty()) {
            selectedEntryPaths = null;
        } else {
            selectedEntryPaths = tree.getSelectionRows();
        }
        if (selectedEntryPaths == null) {
            EntryRegistry.entryArray = null;
            selectedEntryIndex = EntryRegistry.entries.size();
        } else {
            selectedEntryIndex = selectedEntryPaths[0];
        }

        ScenarioEntryKind kind;
        String description;
        boolean optional = optionalCheckBox.isSelected();
        boolean retransmit = udpRetransCheckBox.isSelected();
        // Both branches use the typed text as the description; only the entry kind differs.
        if (requestRadio.isSelected()) {
            description = messageType.toString();
            kind = ScenarioEntryKind.REQUEST;
        } else {
            description = messageType.toString();
            kind = ScenarioEntryKind.RESPONSE;
        }

        EntryRegistry.entryArray = null;
        // The entry is built with the entry list and the index, before the retransmission check.
        SipMessage entry = new SipMessage(kind, direction, optional, description, retransmit, EntryRegistry.entries, selectedEntryIndex);

        // A checked retransmission box is refused when SipMessage says the entry cannot be
        // retransmitted; the dialog names the message and nothing is inserted.
        if (entry.retransmit && !entry.canRetransmit()) {
            ErrorDialogs.showErrorText("Retransmission is only for a request other than ACK, or for a final response: RFC 3261 never sends "
                    + entry.getDescription() + " again by itself", "Adding entry");
            return tree;
        }

        EntryRegistry.insertEntry(entry, tree);
        EntryRegistry.populateTree(tree);

        return tree;
    }

}
