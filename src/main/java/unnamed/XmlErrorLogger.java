/*
 * SAX error handler that only logs and never throws: errors and fatal errors go to the severe log,
 * warnings to the warning log, all with the same prefix.
 */
package unnamed;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public final class XmlErrorLogger implements ErrorHandler {
  @Override
  public final void error(SAXParseException exception) {
    SipLogger.logSevere("XML Values parsing: " + exception.toString());
  }

  @Override
  public final void fatalError(SAXParseException exception) {
    SipLogger.logSevere("XML Values parsing: " + exception.toString());
  }

  @Override
  public final void warning(SAXParseException exception) {
    SipLogger.logWarning("XML Values parsing: " + exception.toString());
  }
}
