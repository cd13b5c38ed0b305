/*
 * Builds a modal About dialog that lists the version, contact, web site, and license lines in a
 * two-column form. A support-status row appears only for paid licenses. Link labels open the mail
 * client or browser through LinkOpener, and the Close button disposes the dialog.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import net.miginfocom.swing.MigLayout;

public final class AboutDialog extends JDialog {
    
    
    public AboutDialog(MainFrame parentFrame) {
        // The true flag makes the dialog modal, so it blocks input to the parent frame while open.
        super(parentFrame, true);
        final JDialog dialog = this;
        setTitle("About...");
        setMinimumSize(new Dimension());
        setResizable(false);
        // Every value label uses "grow, wrap" to end its row, so each label and value pair takes
        // one line.
        dialog.setLayout(new MigLayout("fill", "[left] [left] [grow]", ""));
        
        dialog.add(new JLabel("SIP Inspector:"));
        dialog.add(new JLabel("(version: " + AppInfo.appVersion + ")"), "grow, wrap");
        dialog.add(new JLabel("Author:"));
        dialog.add(new JLabel("Alex Sample"), "grow, wrap");
        dialog.add(new JLabel("Contact:"));
        dialog.add(createLink("support@vendor.example", "mailto:support@vendor.example"), "grow, wrap");
        dialog.add(new JLabel("Web site:"));
        dialog.add(createLink("https://www.vendor.example", "https://www.vendor.example"), "grow, wrap");
        dialog.add(new JLabel("License:"));
        dialog.add(new JLabel(LicenseDialogs.describeLicense()), "grow, wrap");

        // The support row is added only when LicenseDialogs reports a paid license; otherwise the
        // dialog has one fewer row.
        if(LicenseDialogs.isPaidLicense()) {
            dialog.add(new JLabel("Support:"));
            dialog.add(new JLabel(SupportChecker.statusText()), "grow, wrap");
        }
        
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> {
            dispose();
        });
        
        dialog.add(closeButton, "spanx, center, gaptop 10");
        
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parentFrame);
    }
    
    private static JLabel createLink(String text, String url) {
        // The HTML anchor only styles the text as a link; the click is handled by the LinkOpener
        // listener, not by the label.
        JLabel link = new JLabel("<html><a href=\"" + url + "\">" + text + "</a></html>");
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new LinkOpener(url));
        return(link);
    }
}
