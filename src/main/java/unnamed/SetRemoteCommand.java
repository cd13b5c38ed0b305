/*
 * Scenario step that points the call at a new remote host and port. The constructor keeps the raw
 * target text. execute resolves variables in it, splits host from port while allowing for IPv6
 * literals, looks up the host with InetAddress.getByName, uses port 5060 when none is given, and
 * stores host and port in the call session. It then copies the session's current target into
 * savedTarget before advancing the session.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SetRemoteCommand extends ScenarioEntry {

    public SetRemoteCommand(final String text) {
        super(ScenarioEntryKind.SET_REMOTE_TARGET, MessageDirection.NONE);

        // Takes the value after the last '=' of the first uncommented cmd_setRemote= line;
        // it is resolved at run time.
        final BufferedReader reader;

        reader = new BufferedReader(new StringReader(text));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("//") && line.startsWith("cmd_setRemote=")) {
                    final Matcher matcher;

                    if ((matcher = Pattern.compile("=([^\\=]*)$").matcher(line)).find()) {
                        this.remoteAddress = matcher.group(1);
                    }
                    break;
                }
            }
        } catch (final IOException e) {
            ErrorDialogs.showError(e, "Update Messages");
        }
    }

    /**
     * Declared after the constructor, yet its initializer runs before the constructor body, so the
     * parsed value is not overwritten with the empty string.
     */
    private String remoteAddress = "";

    /**
     * Port used when the target names none.
     */
    private final String defaultPort = "5060";

    @Override
    public final String getHeaderLine() {
        return "---- Remote=" + this.remoteAddress;
    }

    @Override
    public final String getText() {
        return new String(System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + "cmd_setRemote=" + this.remoteAddress + System.getProperty("line.separator"));
    }

    @Override
    public final String getDescription() {
        return "---- Remote=" + this.remoteAddress;
    }

    @Override
    public final String getTitle() {
        return "---- Remote=" + this.remoteAddress;
    }

    @Override
    public final boolean execute(final CallSession client, final CallHost engine) throws ScenarioException {
        final String resolved;
        final String rest;
        final String address;
        final String portText;

        resolved = client.resolve(this.remoteAddress).trim();
        // A leading "[" marks a bracketed IPv6 literal, whose colons are not a port separator.
        final String[] hostPort;
        if (resolved.startsWith("[") && resolved.indexOf(']') > 0) {
            // Bracketed IPv6: "[2001:db8::1]" or "[2001:db8::1]:5080".
            final int bracket;

            bracket = resolved.indexOf(']');
            rest = resolved.substring(bracket + 1);
            // [::1] leaves an empty rest, so the port is null and the default applies; [::1]:5080
            // gives port 5080.
            hostPort = new String[] { resolved.substring(1, bracket), rest.startsWith(":") ? rest.substring(1).trim() : null };
        } else {
            final int colon;

            if ((colon = resolved.indexOf(':')) == -1 || colon != resolved.lastIndexOf(':')) {
                // No port, or an unbracketed IPv6 address whose colons do not delimit a port.
                hostPort = new String[] { resolved, null };
            } else {
                hostPort = new String[] { resolved.substring(0, colon), resolved.substring(colon + 1).trim() };
            }
        }
        address = client.resolve(hostPort[0]);
        // With no port part, the default 5060 is used directly and is not passed through
        // resolve.
        portText = (hostPort[1] == null) ? defaultPort : client.resolve(hostPort[1]);

        try {
            // getByName accepts a literal address or a host name, and a name may need a DNS
            // lookup. The host is stored before the port is parsed, so a bad port leaves
            // remoteHost already changed.
            client.remoteAddress = InetAddress.getByName(address);
            client.remotePort = Integer.parseInt(portText.trim());
        } catch (final UnknownHostException e) {
            throw new ScenarioException("Failed to set remote target: unknown host '" + address + "'");
        } catch (final NumberFormatException e) {
            throw new ScenarioException("Failed to set remote target: the port '" + portText + "' is not a number");
        }

        // Runs only after both host and port were set. A ScenarioException above skips this line
        // along with the counters and advance.
        client.savedTarget = client.currentTarget;

        this.recordExecution();
        engine.markChanged(this);
        client.advance();
        return true;
    }

    @Override
    public final boolean canRun(final CallSession client) {
        return false;
    }
}
