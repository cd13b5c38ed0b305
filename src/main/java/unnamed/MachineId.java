/*
 * Returns a trimmed, lowercase identifier of the machine, taken from the OS. On Windows it is the
 * registry MachineGuid, on macOS the IOPlatformUUID printed by ioreg, and elsewhere the contents
 * of a machine-id file. Any exception, missing match or blank value becomes "none".
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MachineId {
    public static String getMachineId() {
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String id = null;
        try {
            if (os.contains("win")) {
                // Registry: HKLM\SOFTWARE\Microsoft\Cryptography • MachineGuid
                String out = runCommand("reg", "query",
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "",
                        "MachineGuid", "/reg:64");
                // Sample: "MachineGuid REG_SZ xxxxxxxx-xxxx-...."
                id = firstMatch(out, "MachineGuid\\s+REG_SZ\\s+(\\S+)");
            } else if (os.contains("mac")) {
                // IOPlatformUUID
                String out = runCommand("ioreg", "", "", "IOPlatformExpertDevice");
                id = firstMatch(out, "\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");
            } else {
                // Linux: Prefer machine-id
                for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    File machineId = new File(path);
                    if (machineId.isFile()) {
                        id = new String(Files.readAllBytes(machineId.toPath()), StandardCharsets.US_ASCII).trim();
                        if (!id.isEmpty()) break;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fallback is set out of the try/catch block.
        }
        // A blank id, for example when both files are empty, falls back to "none" just as null
        // does.
        return (id == null || id.trim().isEmpty()) ? "none" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static String runCommand(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so a single stream holds all output and is read to its
        // end.
        Process proc = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes blocks until the process closes its output, and only then does the
        // ten-second wait begin. On timeout the output is discarded and empty text is returned,
        // which firstMatch does not match.
        byte[] output = proc.getInputStream().readAllBytes();
        if (!proc.waitFor(10, TimeUnit.SECONDS)) {
            proc.destroyForcibly();
            return "";
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    private static String firstMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Returns capture group 1 of the first match, or null when the pattern does not occur.
        return matcher.find() ? matcher.group(1) : null;
    }
}
