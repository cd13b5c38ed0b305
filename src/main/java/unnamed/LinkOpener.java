/*
 * Opens a stored URL when its label is pressed, sending "mailto:" addresses to the desktop mail
 * client and all others to the browser.
 */
package unnamed;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

final class LinkOpener extends MouseAdapter {
    
    private String url;
    
    LinkOpener(String linkUrl) {
        url = linkUrl;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        try {
            // The prefix test is case-sensitive, so "MAILTO:" would go to browse.
            if(url.startsWith("mailto:")) {
                Desktop.getDesktop().mail(new URI(url));
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch(URISyntaxException | IOException | UnsupportedOperationException ex) {
            SipLogger.logException(ex);
        }
    }
}
