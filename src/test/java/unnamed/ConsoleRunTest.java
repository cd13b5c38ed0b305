// End to end, behind the licence gate: a client scenario against a server scenario on loopback,
// each in its own JVM (Settings and the scenario are per process). The runs are started by
// Harness, which stores the options as the command line does (applyOptions) and calls
// RunController.runSafely directly. Needs the engine, the transports and the media classes.
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleRunTest {

    /** Runs one console run past the licence check: the options as the command line stores them, then runSafely. */
    static final class Harness {
        static RunController past(String[] args) throws Exception {
            RunController controller = new RunController(args);
            Field cli = RunController.class.getDeclaredField("cli");
            cli.setAccessible(true);
            CommandLineRunner runner = (CommandLineRunner) cli.get(controller);
            Field options = CommandLineRunner.class.getDeclaredField("options");
            options.setAccessible(true);
            Method apply = CommandLineRunner.class.getDeclaredMethod("applyOptions", CommandLine.class, boolean.class);
            apply.setAccessible(true);
            apply.invoke(runner, new DefaultParser().parse((Options) options.get(runner), args), true);
            return controller;
        }

        /**
         * runSafely in this thread. The run is the controller's thread in the program, so the
         * interrupt that ends its wait (all calls done, POST /stop, Ctrl-C) goes to the controller:
         * it is handed on to this thread.
         */
        static int runSafely(RunController controller) throws Exception {
            Thread run = Thread.currentThread();
            Thread relay = new Thread(() -> {
                try {
                    while (!controller.isInterrupted()) Thread.sleep(20);
                    run.interrupt();
                } catch (InterruptedException e) {
                }
            });
            relay.setDaemon(true);
            relay.start();
            Method runSafely = RunController.class.getDeclaredMethod("runSafely");
            runSafely.setAccessible(true);
            try {
                return (Integer) runSafely.invoke(controller);
            } finally {
                relay.interrupt();
            }
        }

        public static void main(String[] args) throws Exception {
            RunController controller = past(args);
            AtomicBoolean done = new AtomicBoolean();
            // as the ShutdownHook joins the controller's thread: the run has 10 s to end after Ctrl-C
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    for (int i = 0; i < 1000 && !done.get(); i++) Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }));
            int code = runSafely(controller);
            done.set(true);
            System.exit(code);
        }
    }

    // [last_Via:] gives the whole header line; an arrow starts the line
    static final String server = "<----------\r\nOPTIONS sip:127.0.0.1 SIP/2.0\r\n\r\n---------->\r\nSIP/2.0 200 OK\r\n[last_Via:]\r\n[last_From:]\r\n[last_To:];tag=s[call_number]\r\n"
            + "[last_Call-ID:]\r\n[last_CSeq:]\r\nContent-Length: 0\r\n\r\n";
    static final String client = "---------->\r\nOPTIONS sip:[field:user]@127.0.0.1:%d SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:%d;branch=[branch]\r\n"
            + "From: <sip:tester@127.0.0.1>;tag=c[call_number]\r\nTo: <sip:[field:user]@127.0.0.1>\r\nCall-ID: [call_number]-e2e@127.0.0.1\r\n"
            + "CSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n<----------\r\nSIP/2.0 200 OK\r\n\r\n";

    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process start(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + dir, "-cp", System.getProperty("java.class.path"), Harness.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(args[args.length - 1] + ".out").toFile()).start();
    }

    @Test
    void clientAgainstServerWithReportsAndGate(@TempDir Path dir) throws Exception {
        int serverPort = freePort(), clientPort = freePort();
        Files.writeString(dir.resolve("server.txt"), server);
        Files.writeString(dir.resolve("client.txt"), String.format(client, serverPort, clientPort));
        Files.writeString(dir.resolve("users.csv"), "user\nalice\nbob\n");
        Process uas = start(dir, "-lip", "127.0.0.1", "-lp", "" + serverPort, "-lrtp", "" + (freePort() & ~1), "-fs", "server.txt", "-tc", "2", "-to", "15", "-np", "server");
        Thread.sleep(2000);
        Process uac = start(dir, "-lip", "127.0.0.1", "-lp", "" + clientPort, "-rip", "127.0.0.1", "-rp", "" + serverPort,
                "-fs", "client.txt", "-fv", "users.csv", "-fvo", "-tc", "0", "-cps", "2", "-logScen",
                "-junit", "r.xml", "-report", "r.csv", "-html", "r.html", "-json", "r.json", "-gate", "failedsteps==0", "client");
        // -fvo: the run ends after the last row's call, though -tc 0 sets no limit
        assertTrue(uac.waitFor(30, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("client.out"));
        assertEquals(0, uac.exitValue(), out);
        assertTrue(out.contains("Verdict: PASS") && out.contains("(2 timed)"), out);
        for (String report : new String[]{"r.xml", "r.csv", "r.html", "r.json"}) assertTrue(Files.size(dir.resolve(report)) > 0, report);
        assertTrue(Files.readString(dir.resolve("r.json")).contains("\"result\": \"PASS\""));
        // -logScen: the entry log in Logs/
        assertTrue(dir.resolve("Logs").toFile().list((folder, name) -> name.startsWith("client.txt_")).length > 0);
        // the server ends after the two calls it answered (-tc)
        assertTrue(uas.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("server.out"), StandardCharsets.UTF_8).contains("Calls: 2 started"));
        // a gate that fails decides the exit code
        Process failing = start(dir, "-lip", "127.0.0.1", "-lp", "" + clientPort, "-rip", "127.0.0.1", "-rp", "" + freePort(),
                "-fs", "client.txt", "-tc", "1", "-to", "3", "-np", "-noChecks", "-gate", "answered>=1", "client2");
        assertTrue(failing.waitFor(30, TimeUnit.SECONDS));
        String timedOut = Files.readString(dir.resolve("client2.out"));
        assertEquals(1, failing.exitValue(), timedOut);
        // -to: the run ends with its call unanswered
        assertTrue(timedOut.contains("1 unfinished"), timedOut);
        // -noChecks: the report claims no checks
        assertFalse(timedOut.contains("SIP/SDP checks"), timedOut);
    }

    @Test
    void shippedScenariosSendTheirBodiesWithTheirLength(@TempDir Path dir) throws Exception {
        // the shipped client sends no SUBSCRIBE, so its server answers it without that exchange
        String server = Files.readString(Path.of("scenarios/Reg_subscribe_call_server.txt"), StandardCharsets.ISO_8859_1)
                .replaceFirst("(?s)<----------\r\nSUBSCRIBE.*?(?=<----------\r\nINVITE)", "");
        Files.writeString(dir.resolve("server.txt"), server, StandardCharsets.ISO_8859_1);
        Files.copy(Path.of("scenarios/Reg_auth_call_client.txt"), dir.resolve("client.txt"));
        int serverPort = freePort();
        Process uas = start(dir, "-lip", "127.0.0.1", "-lp", "" + serverPort, "-lrtp", "" + (freePort() & ~1), "-fs", "server.txt",
                "-tc", "1", "-to", "20", "-np", "-gate", "problems==0", "server");
        Thread.sleep(2000);
        Process uac = start(dir, "-lip", "127.0.0.1", "-lp", "" + freePort(), "-lrtp", "" + (freePort() & ~1), "-rip", "127.0.0.1",
                "-rp", "" + serverPort, "-fs", "client.txt", "-tc", "1", "-to", "20", "-np", "-gate", "problems==0", "client");
        for (Process side : new Process[]{uac, uas}) assertTrue(side.waitFor(30, TimeUnit.SECONDS));
        for (String side : new String[]{"client", "server"}) {
            String out = Files.readString(dir.resolve(side + ".out"));
            assertTrue(out.contains("SIP/SDP checks: no problems in 11 messages") && out.contains("Verdict: PASS"), out);
        }
    }

    @Test
    void ctrlCEndsTheRunWithItsReports(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("server.txt"), server);
        Process uas = start(dir, "-lip", "127.0.0.1", "-lp", "" + freePort(), "-fs", "server.txt", "-tc", "5", "-json", "s.json", "-np", "server");
        Thread.sleep(2500);
        assertEquals(0, new ProcessBuilder("kill", "-INT", "" + uas.pid()).start().waitFor());
        assertTrue(uas.waitFor(20, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("server.out"));
        assertTrue(out.contains("Calls: 0 started") && out.contains("Verdict:"), out);
        assertFalse(out.contains("Ouch"), out);
        assertTrue(Files.readString(dir.resolve("s.json")).contains("\"result\""));
    }
}
