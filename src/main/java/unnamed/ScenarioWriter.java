/*
 * doInBackground writes the scenario text and one pcap per entry of scenario.excludes. done then
 * runs on the event dispatch thread and re-enables the convert button. It also fills the notes
 * area with either a summary of what was written or the failure message. The worker, the dialog's
 * convertButton and notesArea, and the settings object are the only shared state.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Writes the scenario file and its RTP pcaps off the event dispatch thread, then reports the result in the dialog.
 */
final class ScenarioWriter extends SwingWorker<Void, Void> {
    private File outputFile;
    private ConverterSettings scenario;
    private File pcapDirectory;
    private TraceToScenarioDialog window;

    ScenarioWriter(TraceToScenarioDialog window, File outputFile, ConverterSettings scenario, File pcapDirectory) {
        this.outputFile = outputFile;
        this.scenario = scenario;
        this.pcapDirectory = pcapDirectory;
        this.window = window;
    }

    @Override
    protected final Void doInBackground() throws IOException {
        // getAbsoluteFile gives a bare name a parent. For example, "scenario.xml" alone has a null
        // parent, but its absolute form has the working directory as parent.
        File parent = outputFile.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        // Only "\r\n" pairs become the platform separator; a lone "\n" is written as it is.
        // getBytes uses the platform default charset.
        Files.write(outputFile.toPath(), scenario.label.replace("\r\n", System.lineSeparator()).getBytes());

        // The pcap directory is created only when at least one pcap will be written into it. Each
        // file is named by the match's keyword.
        if (!scenario.excludes.isEmpty()) {
            pcapDirectory.mkdirs();
            for (RuleMatch match : scenario.excludes) {
                PcapWriter.write(new File(pcapDirectory, match.keyword), match.rule.packets,
                        match.rule.srcPort, match.rule.dstPort);
            }
        }
        return null;
    }

    @Override
    protected final void done() {
        // Re-enabled before anything else, so the button works again after both success and
        // failure.
        window.convertButton.setEnabled(true);
        StringBuilder notes = new StringBuilder();
        // get rethrows a failure of doInBackground wrapped in ExecutionException, which sends
        // control to the catch below.
        try {
            get();
            notes.append("Scenario written: ").append(outputFile.getPath())
                    .append(System.lineSeparator());
            // maxDepth and minLength are reported as the counts of messages to send and to wait
            // for.
            notes.append("  ").append(scenario.maxDepth).append(" messages to send, ").append(scenario.minLength).append(" messages to wait for")
                    .append(System.lineSeparator());
            for (RuleMatch match : scenario.excludes) {
                notes.append("RTP pcap written: ").append(new File(pcapDirectory, match.keyword).getPath())
                        .append(" (").append(match.rule.packets.size()).append(" packets")
                        .append(match.caseSensitive ? ", video" : "").append(")")
                        .append(System.lineSeparator());
            }

            notes.append(System.lineSeparator())
                    .append("Load it with File > Load Scenario. Local address ").append(scenario.prefix)
                    .append(" was the endpoint's, the other side was ").append(scenario.suffix).append(".")
                    .append(System.lineSeparator());
            // Client or server is decided only by whether the scenario text contains "// Client:".
            notes.append("Run SIP Inspector as ")
                    .append(scenario.label.contains("// Client:") ? "a client" : "a server")
                    .append(", with the remote address of the other side if it is a client.")
                    .append(System.lineSeparator());
            if (!scenario.includes.isEmpty()) notes.append(System.lineSeparator());
            for (String warning : scenario.includes) {
                notes.append("WARNING: ").append(warning).append(System.lineSeparator());
            }
            if (scenario.label.contains("[authentication ")) {
                notes.append("The scenario answers authentication challenges with the user name of the capture"
                        + " and the password set in SIP Inspector (the captured digest response cannot be reused).")
                        .append(System.lineSeparator());
            }
        } catch (Exception ex) {
            SipLogger.logException(ex);
            // The cause is unwrapped so the user sees the IOException itself. When it has no
            // message, its toString is shown instead.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            notes.append("Could not write the files: ").append(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
        window.notesArea.setText(notes.toString());
        // Moves the caret to the start so the notes area shows its first line rather than its
        // last.
        window.notesArea.setCaretPosition(0);
    }
}
