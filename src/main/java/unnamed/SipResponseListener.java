/*
 * Handles a click on the Response kind button by replacing the type combo's items with a fixed
 * list of SIP status lines for the user to pick from.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SipResponseListener implements ActionListener {

    private SipSettingsPanel sipPanel;

    SipResponseListener(SipSettingsPanel sipPanel) {
        this.sipPanel = sipPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {

        SipSettingsPanel panel = sipPanel;
        // Clears the request names first, so the two lists never mix in the combo.
        panel.messageTypeCombo.removeAllItems();
        // The same "-" placeholder as in the request list; commit rejects it until a real response
        // is picked or typed.
        panel.messageTypeCombo.addItem("-");
        // Entries are grouped by the well-known SIP status classes: 1xx provisional, 2xx success,
        // 3xx redirection, 4xx client error, 5xx server error and 6xx global failure. The whole
        // line, code and reason, becomes the description.
        panel.messageTypeCombo.addItem("100 Trying");
        panel.messageTypeCombo.addItem("180 Ringing");
        panel.messageTypeCombo.addItem("183 Session Progress");
        panel.messageTypeCombo.addItem("200 OK");
        panel.messageTypeCombo.addItem("202 Accepted");
        panel.messageTypeCombo.addItem("301 Moved Permanently");
        panel.messageTypeCombo.addItem("302 Moved Temporarily");
        panel.messageTypeCombo.addItem("400 Bad Request");
        panel.messageTypeCombo.addItem("401 Unauthorized");
        panel.messageTypeCombo.addItem("403 Forbidden");
        panel.messageTypeCombo.addItem("404 Not Found");
        panel.messageTypeCombo.addItem("405 Method Not Allowed");
        panel.messageTypeCombo.addItem("406 Not Acceptable");
        panel.messageTypeCombo.addItem("407 Proxy Authentication Required");
        panel.messageTypeCombo.addItem("480 Temporarily Unavailable");
        panel.messageTypeCombo.addItem("481 Call/Transaction Does Not Exist");
        panel.messageTypeCombo.addItem("485 Ambiguous");
        panel.messageTypeCombo.addItem("486 Busy Here");
        panel.messageTypeCombo.addItem("487 Request Terminated");
        panel.messageTypeCombo.addItem("488 Not Acceptable Here");
        panel.messageTypeCombo.addItem("500 Server Internal Error");
        panel.messageTypeCombo.addItem("501 Not Implemented");
        panel.messageTypeCombo.addItem("502 Bad Gateway");
        panel.messageTypeCombo.addItem("503 Service Unavailable");
        panel.messageTypeCombo.addItem("600 Busy Everywhere");
        panel.messageTypeCombo.addItem("603 Decline");
        panel.messageTypeCombo.addItem("604 Does Not Exist ...");
        panel.messageTypeCombo.addItem("606 Not Acceptable");
    }

}
