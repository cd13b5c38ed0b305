// Tests of the console commands: the start through Main, the exit codes, the licence gate.
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleTest {

    // runs the controller as Main does and returns {exit code, output}
    static String[] console(String... args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            RunController controller = new RunController(args);
            controller.start();
            controller.join(20000);
            return new String[]{String.valueOf(controller.exitCode), out.toString(StandardCharsets.UTF_8)};
        } finally {
            System.setOut(saved);
        }
    }

    static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    void mainStartsTheConsole(@TempDir Path dir) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + dir, "-cp", location(Main.class) + File.pathSeparator + location(org.apache.commons.cli.Options.class), "unnamed.Main"));
        command.add("-h");
        Process help = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String text = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, help.waitFor());
        assertTrue(text.contains("-fs <path>") && text.contains("-pcap2scen"), text);
        command.set(command.size() - 1, "-nosuch");
        Process bad = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        bad.getInputStream().readAllBytes();
        assertEquals(2, bad.waitFor());
    }

    @Test
    void commandsBeforeTheGate(@TempDir Path dir) throws Exception {
        String[] help = console("-h");
        assertEquals("0", help[0]);
        assertTrue(help[1].startsWith("usage: ") && help[1].contains(" starting options"), help[1]);
        assertTrue(help[1].indexOf(" -lip <IP address>") < help[1].indexOf(" -rpath <path>"));
        String[] version = console("-d", "WARN", "-v");
        assertEquals("0", version[0]);
        assertTrue(version[1].contains("Edition: not registered"), version[1]);
        assertEquals(java.util.logging.Level.WARNING, Settings.getInstance().logLevel);
        console("-d", "INFO", "-h");
        // an activation attempt: refused, without an error
        assertEquals("0", console("-sn", "xx20991231-a")[0]);
        assertNull(EditionInfo.getEdition());
        assertEquals("0", console("-m")[0]);
        File zip = dir.resolve("d.zip").toFile();
        String[] diag = console("-diag", zip.getPath());
        assertEquals("0", diag[0]);
        try (ZipFile bundle = new ZipFile(zip)) {
            assertNotNull(bundle.getEntry("README.txt"));
        }
    }

    @Test
    void badOptionsEndWithTwo() throws Exception {
        String[] unknown = console("-nosuch");
        assertEquals("2", unknown[0]);
        assertTrue(unknown[1].startsWith("Unrecognized option: -nosuch"), unknown[1]);
        assertEquals("2", console("-lp")[0]);
    }

    @Test
    void runsAndTheApiAreRefusedAsNotRegistered() throws Exception {
        for (String[] args : new String[][]{{"-fs", "a.txt", "-lip", "127.0.0.1"}, {"-api", "18080"}, {"-genKeys", "RSA", "2048"}}) {
            String[] refused = console(args);
            assertEquals("2", refused[0]);
            assertTrue(refused[1].contains("needs a serial number") && refused[1].contains("trial?mid="), refused[1]);
        }
        assertEquals("the program is not registered", EditionInfo.trialMessage());
    }
}
