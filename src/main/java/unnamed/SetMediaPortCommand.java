/*
 * Scenario step that sets the local media port. The constructor keeps the raw value from the
 * scenario text, with 6000 as the default. execute resolves variables in that value when the step
 * runs, parses it as an integer, and stores it both in the call session and in the engine's
 * receiver slot. The display methods show the raw value, and getText writes the command back in
 * scenario form.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public final class SetMediaPortCommand extends ScenarioEntry {

    /**
     * Kept as text because it may hold a variable, which is resolved only in execute.
     */
    private String mediaPort = "6000";

    public SetMediaPortCommand(final String text) {
        super(ScenarioEntryKind.SET_LOCAL_MEDIA_PORT, MessageDirection.NONE);

        // Takes the value after the last '=' of the first uncommented cmd_setMediaPort= line.
        final BufferedReader reader;

        reader = new BufferedReader(new StringReader(text));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("//") && line.startsWith("cmd_setMediaPort=")) {
                    final Matcher matcher;

                    if ((matcher = Pattern.compile("=([^\\=]*)$").matcher(line)).find()) {
                        this.mediaPort = matcher.group(1);
                    }
                    break;
                }
            }
        } catch (final IOException e) {
            JOptionPane.showMessageDialog(null, e, "Update Messages", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public final String getHeaderLine() {
        return "---- MediaPort=" + this.mediaPort;
    }

    @Override
    public final String getText() {
        // Starts with a line separator, so toText adds no extra blank line after any prefix lines.
        return new String(System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + "cmd_setMediaPort=" + this.mediaPort + System.getProperty("line.separator"));
    }

    @Override
    public final String getDescription() {
        return "---- MediaPort=" + this.mediaPort;
    }

    @Override
    public final String getTitle() {
        return "---- MediaPort=" + this.mediaPort;
    }

    @Override
    public final boolean execute(final CallSession client, final CallHost engine) throws ScenarioException {
        final String resolved;
        final int port;

        // Example: a value that resolves to 7000 sets port 7000. A resolved value that is not an
        // integer raises ScenarioException naming both the raw and the resolved text, and the
        // session and receiver slot are left unchanged.
        resolved = client.resolve(this.mediaPort);
        try {
            port = Integer.parseInt(resolved.trim());
        } catch (final NumberFormatException e) {
            throw new ScenarioException("cmd_setMediaPort=" + this.mediaPort + " gave '" + resolved + "', which is not a port number");
        }

        // The session's media port is set and the receiver slot opens its RTP channel there, from
        // the same parsed number.
        client.localMediaPort = port;
        engine.getReceiverSlot().onIdle(port);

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
