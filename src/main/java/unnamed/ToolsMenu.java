/*
 * Builds the Tools menu in a fixed order: the SDP, key and certificate dialogs and the trace
 * conversion, then, after a separator, validation and the CLI wizard item. Every item gets the
 * main window.
 */
package unnamed;

import javax.swing.BorderFactory;
import javax.swing.JMenu;

public final class ToolsMenu extends JMenu {

    public ToolsMenu(MainFrame mainWindow) {
        super();
        setText("Tools");
        getPopupMenu().setBorder(BorderFactory.createEtchedBorder());

        add(new SdpCalculatorItem(mainWindow));
        add(new SecurityKeysItem(mainWindow));
        add(new SecurityCertificateItem(mainWindow));

        // convert a capture into a scenario and RTP pcap files
        
        add(new TraceToScenarioItem(mainWindow));

        // check the scenario messages for likely SIP compliance issues

        addSeparator();
        add(new ValidateScenarioItem(mainWindow));

        add(new CliWizardMenuItem(mainWindow));
    }
}
