/*
 * Capture to scenario: captures made here (a call with INVITE, 100, 180, 200, ACK, RTP and BYE)
 * are read, converted from the command line and in the Trace to Scenario dialog.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceToScenarioTest {

    static final String A = "127.0.0.10", B = "127.0.0.20";
    static final byte[] MAC_A = {2, 0, 0, 0, 0, 10}, MAC_B = {2, 0, 0, 0, 0, 20};
    static final String CALL_ID = "call-1@127.0.0.10";

    @TempDir
    Path dir;

    /** One captured frame: time in ns and the bytes from the link header on. */
    record Frame(long nanos, byte[] data) {}

    // ----- the capture -----

    static String sdp(String ip, int port) {
        return "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
            + "m=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    static String request(String method, int cseq, String toTag, String body) {
        return method + " sip:200@" + B + ":5060 SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP " + A + ":5060;branch=z9hG4bK-" + method + cseq + "\r\n"
            + "From: <sip:100@" + A + ">;tag=a1\r\n"
            + "To: <sip:200@" + B + ">" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
            + "Call-ID: " + CALL_ID + "\r\nCSeq: " + cseq + " " + method + "\r\n"
            + "Contact: <sip:100@" + A + ":5060>\r\n"
            + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
            + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static String response(String status, String method, int cseq, String body) {
        return "SIP/2.0 " + status + "\r\n"
            + "Via: SIP/2.0/UDP " + A + ":5060;branch=z9hG4bK-" + method + cseq + "\r\n"
            + "From: <sip:100@" + A + ">;tag=a1\r\n"
            + "To: <sip:200@" + B + ">" + (status.startsWith("100") ? "" : ";tag=b1") + "\r\n"
            + "Call-ID: " + CALL_ID + "\r\nCSeq: " + cseq + " " + method + "\r\n"
            + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
            + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static byte[] ipv4(String src, String dst, int protocol, int id, int fragField, byte[] payload) {
        byte[] ip = new byte[20 + payload.length];
        ip[0] = 0x45;
        ip[2] = (byte) (ip.length >> 8); ip[3] = (byte) ip.length;
        ip[4] = (byte) (id >> 8); ip[5] = (byte) id;
        ip[6] = (byte) (fragField >> 8); ip[7] = (byte) fragField;
        ip[8] = 64; ip[9] = (byte) protocol;
        int[] s = Arrays.stream(src.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int[] d = Arrays.stream(dst.split("\\.")).mapToInt(Integer::parseInt).toArray();
        for (int i = 0; i < 4; i++) { ip[12 + i] = (byte) s[i]; ip[16 + i] = (byte) d[i]; }
        System.arraycopy(payload, 0, ip, 20, payload.length);
        return ip;
    }

    /** IPv6 to ::2 from ::1, as a fragment (offset, more) when fragment is set. */
    static byte[] ipv6(boolean fragment, int offset, boolean more, byte[] payload) {
        int head = fragment ? 48 : 40;
        byte[] ip = new byte[head + payload.length];
        ip[0] = 0x60;
        ip[4] = (byte) ((ip.length - 40) >> 8); ip[5] = (byte) (ip.length - 40);
        ip[6] = (byte) (fragment ? 44 : 17); ip[7] = 64;
        ip[23] = 1; ip[39] = 2;
        if (fragment) {
            ip[40] = 17; ip[42] = (byte) (offset >> 8); ip[43] = (byte) (offset | (more ? 1 : 0)); ip[47] = 5;
        }
        System.arraycopy(payload, 0, ip, head, payload.length);
        return ip;
    }

    /** Linux cooked capture header (link type 113) for IPv6. */
    static byte[] sll(byte[] ip) {
        byte[] f = new byte[16 + ip.length];
        f[14] = (byte) 0x86; f[15] = (byte) 0xdd;
        System.arraycopy(ip, 0, f, 16, ip.length);
        return f;
    }

    static byte[] udp(int sport, int dport, byte[] payload) {
        byte[] u = new byte[8 + payload.length];
        u[0] = (byte) (sport >> 8); u[1] = (byte) sport; u[2] = (byte) (dport >> 8); u[3] = (byte) dport;
        u[4] = (byte) (u.length >> 8); u[5] = (byte) u.length;
        System.arraycopy(payload, 0, u, 8, payload.length);
        return u;
    }

    static byte[] tcp(int sport, int dport, long seq, int flags, byte[] payload) {
        byte[] t = new byte[20 + payload.length];
        t[0] = (byte) (sport >> 8); t[1] = (byte) sport; t[2] = (byte) (dport >> 8); t[3] = (byte) dport;
        for (int i = 0; i < 4; i++) t[4 + i] = (byte) (seq >> (24 - 8 * i));
        t[12] = 0x50; t[13] = (byte) flags;
        System.arraycopy(payload, 0, t, 20, payload.length);
        return t;
    }

    /** Ethernet with the given EtherType, VLAN tag optional. */
    static byte[] ether(boolean fromA, boolean vlan, byte[] ip) {
        byte[] e = new byte[(vlan ? 18 : 14) + ip.length];
        System.arraycopy(fromA ? MAC_B : MAC_A, 0, e, 0, 6);
        System.arraycopy(fromA ? MAC_A : MAC_B, 0, e, 6, 6);
        int p = 12;
        if (vlan) { e[12] = (byte) 0x81; e[13] = 0; e[15] = 7; p = 16; }
        e[p] = 0x08; e[p + 1] = 0;
        System.arraycopy(ip, 0, e, p + 2, ip.length);
        return e;
    }

    static Frame sip(long ms, boolean fromA, String text) {
        byte[] u = udp(5060, 5060, text.getBytes(StandardCharsets.UTF_8));
        return new Frame(ms * 1_000_000L, ether(fromA, false, ipv4(fromA ? A : B, fromA ? B : A, 17, 1, 0, u)));
    }

    static byte[] rtp(int seq) {
        byte[] r = new byte[12 + 160];
        r[0] = (byte) 0x80; r[2] = (byte) (seq >> 8); r[3] = (byte) seq;
        r[7] = (byte) (seq * 160); r[6] = (byte) (seq * 160 >> 8);
        r[8] = 0x11; r[9] = 0x22; r[10] = 0x33; r[11] = 0x44;
        Arrays.fill(r, 12, r.length, (byte) seq);
        return r;
    }

    /** INVITE/100/180/200/ACK, 50 RTP packets from A, BYE/200. */
    static List<Frame> call() {
        List<Frame> f = new ArrayList<>();
        f.add(sip(0, true, request("INVITE", 1, null, sdp(A, 4000))));
        f.add(sip(10, false, response("100 Trying", "INVITE", 1, "")));
        f.add(sip(50, false, response("180 Ringing", "INVITE", 1, "")));
        f.add(sip(1000, false, response("200 OK", "INVITE", 1, sdp(B, 5000))));
        f.add(sip(1010, true, request("ACK", 1, "b1", "")));
        for (int i = 0; i < 50; i++) {
            byte[] u = udp(4000, 5000, rtp(i));
            f.add(new Frame((1020 + 20L * i) * 1_000_000L, ether(true, false, ipv4(A, B, 17, 100 + i, 0, u))));
        }
        f.add(sip(2500, true, request("BYE", 2, "b1", "")));
        f.add(sip(2510, false, response("200 OK", "BYE", 2, "")));
        return f;
    }

    static void put32(ByteArrayOutputStream out, long v, boolean big) {
        for (int i = 0; i < 4; i++) out.write((int) (v >> (big ? 24 - 8 * i : 8 * i)));
    }

    static void put16(ByteArrayOutputStream out, int v, boolean big) {
        out.write(big ? v >> 8 : v); out.write(big ? v : v >> 8);
    }

    static File pcap(Path file, List<Frame> frames, int linkType, boolean big, boolean nanos) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put32(out, nanos ? 0xA1B23C4DL : 0xA1B2C3D4L, big);
        put16(out, 2, big); put16(out, 4, big);
        put32(out, 0, big); put32(out, 0, big); put32(out, 65535, big); put32(out, linkType, big);
        for (Frame f : frames) {
            put32(out, f.nanos / 1_000_000_000L, big);
            put32(out, nanos ? f.nanos % 1_000_000_000L : f.nanos % 1_000_000_000L / 1000, big);
            put32(out, f.data.length, big); put32(out, f.data.length, big);
            out.writeBytes(f.data);
        }
        Files.write(file, out.toByteArray());
        return file.toFile();
    }

    /** pcapng: a section, an Ethernet interface with nanosecond time stamps, enhanced packet blocks. */
    static File pcapng(Path file, List<Frame> frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put32(out, 0x0A0D0D0A, false); put32(out, 28, false); put32(out, 0x1A2B3C4D, false);
        put16(out, 1, false); put16(out, 0, false); put32(out, -1, false); put32(out, -1, false); put32(out, 28, false);
        put32(out, 1, false); put32(out, 32, false); put16(out, 1, false); put16(out, 0, false); put32(out, 65535, false);
        put16(out, 9, false); put16(out, 1, false); out.write(9); out.write(0); out.write(0); out.write(0);
        put32(out, 0, false); put32(out, 32, false);
        for (Frame f : frames) {
            int padded = f.data.length + 3 & ~3;
            put32(out, 6, false); put32(out, 32 + padded, false); put32(out, 0, false);
            put32(out, f.nanos >>> 32, false); put32(out, f.nanos, false);
            put32(out, f.data.length, false); put32(out, f.data.length, false);
            out.writeBytes(f.data); out.writeBytes(new byte[padded - f.data.length]);
            put32(out, 32 + padded, false);
        }
        Files.write(file, out.toByteArray());
        return file.toFile();
    }

    int run(StringBuilder output, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        String[] all = new String[args.length + 1];
        all[0] = "-pcap2scen";
        System.arraycopy(args, 0, all, 1, args.length);
        int code = TraceToScenario.run(all, new PrintStream(out, true), new PrintStream(err, true));
        output.append(out).append(err);
        return code;
    }

    // ----- the jobs -----

    @Test
    void convertsAPcapIntoAScenarioAndAnRtpPcap() throws IOException {
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(out, capture.getPath(), "-fs", dir.resolve("call.txt").toString(),
            "-pcapdir", dir.resolve("pcap").toString()), out.toString());
        assertTrue(out.toString().contains("Scenario written"), out.toString());

        String scenario = Files.readString(dir.resolve("call.txt")).replace(System.lineSeparator(), "\r\n");
        assertTrue(scenario.contains("// Client: made from the capture call.pcap"), scenario);
        assertTrue(scenario.contains("---------->\r\nINVITE sip:200@[remote_ip]:[remote_port] SIP/2.0\r\n"
            + "Via: SIP/2.0/[transport] [local_ip]:[local_port];branch=[branch]\r\n"), scenario);
        assertTrue(scenario.contains("From: <sip:100@[local_ip]>;tag=[call_number]\r\n"), scenario);
        assertTrue(scenario.contains("Call-ID: [call_number].[run_tag]@[local_ip]\r\n"), scenario);
        assertTrue(scenario.contains("m=audio [media_port] RTP/AVP 0\r\n"), scenario);
        assertTrue(scenario.contains("<----------*\r\n100 Trying\r\n\r\n<----------*\r\n180 Ringing\r\n\r\n<----------\r\n200 OK"), scenario);
        assertTrue(scenario.contains("To: <sip:200@[remote_ip]>;[peer_tag_param]\r\n"), scenario);
        assertTrue(scenario.contains("cmd_Pause=1480\r\n"), scenario);
        assertTrue(scenario.contains("cmd_PlayPcap=" + TraceToScenarioDialog.relativeDir(dir.resolve("pcap").toFile())
            + "call_rtp1_audio.pcap\r\n"), scenario);
        assertTrue(scenario.contains("CSeq: [cseq+1] BYE\r\n"), scenario);

        // the RTP pcap reads back: 50 UDP packets from port 4000 to 5000 with the payloads sent
        PcapReader reader = new PcapReader();
        assertEquals(0, reader.open(dir.resolve("pcap/call_rtp1_audio.pcap").toString()));
        List<UdpPacket> packets = new ArrayList<>();
        for (Packet p = reader.nextPacket(); p != Packet.EMPTY; p = reader.nextPacket()) packets.add((UdpPacket) p);
        reader.close();
        assertEquals(50, packets.size());
        assertEquals(4000, packets.get(0).srcPort);
        assertEquals(5000, packets.get(0).destPort);
        assertTrue(Arrays.equals(rtp(49), packets.get(49).data));
    }

    @Test
    void pcapngGivesTheSameScenario() throws IOException {
        StringBuilder out = new StringBuilder();
        pcap(dir.resolve("c.pcap"), call(), 1, false, false);
        pcapng(dir.resolve("c.pcapng"), call());
        String pcapDir = dir.resolve("pcap").toString();
        assertEquals(0, run(out, dir.resolve("c.pcap").toString(), "-fs", dir.resolve("a/c.txt").toString(),
            "-pcapdir", pcapDir), out.toString());
        assertEquals(0, run(out, dir.resolve("c.pcapng").toString(), "-fs", dir.resolve("b/c.txt").toString(),
            "-pcapdir", pcapDir, "-y"), out.toString());
        assertEquals(Files.readString(dir.resolve("a/c.txt")).replace("capture c.pcap", "capture c.pcapng"),
            Files.readString(dir.resolve("b/c.txt")));
    }

    @Test
    void listsEndpointsAndDialogsAndWritesNothing() throws IOException {
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(out, capture.getPath(), "-list", "-fs", dir.resolve("call.txt").toString()));
        String text = out.toString();
        assertTrue(text.contains("call.pcap: 57 frames, 7 SIP messages, 1 RTP streams"), text);
        assertTrue(text.contains("* 02:00:00:00:00:0a   " + A), text);
        assertTrue(text.matches("(?s).*0\\.00 7 +client +" + CALL_ID + " +INVITE  INVITE -> 200.*"), text);
        assertFalse(Files.exists(dir.resolve("call.txt")));
    }

    @Test
    void refusesToReplaceFilesWithoutY() throws IOException {
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        Files.writeString(dir.resolve("call.txt"), "mine");
        StringBuilder out = new StringBuilder();
        String[] args = {capture.getPath(), "-fs", dir.resolve("call.txt").toString(), "-pcapdir", dir.resolve("pcap").toString()};
        assertEquals(1, run(out, args));
        assertTrue(out.toString().contains("These files exist; nothing was written (-y replaces them)"), out.toString());
        assertEquals("mine", Files.readString(dir.resolve("call.txt")));
        assertFalse(Files.exists(dir.resolve("pcap")));
        args = Arrays.copyOf(args, args.length + 1);
        args[args.length - 1] = "-y";
        assertEquals(0, run(out, args));
        assertTrue(Files.readString(dir.resolve("call.txt")).startsWith("////"));
    }

    @Test
    void badCommandLinesAreUsageErrors() throws IOException {
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        StringBuilder out = new StringBuilder();
        assertEquals(2, run(out, capture.getPath(), "-bogus"));
        assertTrue(out.toString().startsWith("Unknown option -bogus."), out.toString());
        assertEquals(2, run(out, capture.getPath(), "-timing", "0"));
        assertEquals(2, run(out, capture.getPath(), "-ep"));
        assertEquals(2, run(out));
        assertEquals(2, run(out, capture.getPath(), "-calls", "nothing-like-it", "-fs", dir.resolve("x.txt").toString()));
        assertEquals(1, run(out, dir.resolve("missing.pcap").toString()));
        Files.writeString(dir.resolve("text.pcap"), "not a capture");
        assertEquals(1, run(out, dir.resolve("text.pcap").toString()));
        assertEquals(0, run(new StringBuilder(), "-h"));
    }

    @Test
    void optionsShapeTheScenario() throws IOException {
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(out, capture.getPath(), "-fs", dir.resolve("s.txt").toString(), "-ep", B,
            "-timing", "none"), out.toString());
        String scenario = Files.readString(dir.resolve("s.txt")).replace(System.lineSeparator(), "\r\n");
        assertTrue(scenario.contains("// Server: made from the capture"), scenario);
        assertTrue(scenario.contains("<----------\r\nINVITE\r\n\r\n---------->\r\nSIP/2.0 100 Trying\r\n[last_Via:]"), scenario);
        assertTrue(scenario.contains("[last_To:];tag=[call_number]\r\n"), scenario);
        assertFalse(scenario.contains("cmd_Pause") || scenario.contains("cmd_PlayPcap"), scenario);
        assertTrue(out.toString().contains("Run it as a server."), out.toString());
        assertEquals(0, run(out, capture.getPath(), "-fs", dir.resolve("k.txt").toString(), "-timing", "1000",
            "-nortp", "-numbers", "keywords", "-noplayout", "-order", "capture"), out.toString());
        scenario = Files.readString(dir.resolve("k.txt")).replace(System.lineSeparator(), "\r\n");
        assertTrue(scenario.contains("INVITE sip:[toUsername]@[remote_ip]:[remote_port] SIP/2.0\r\n"), scenario);
        assertTrue(scenario.contains("From: <sip:[fromUsername]@[local_ip]>;tag=[call_number]\r\n"), scenario);
        assertTrue(scenario.contains("cmd_Pause=1490\r\n"), scenario);
        assertFalse(scenario.contains("cmd_Pause=10\r\n") || scenario.contains("cmd_PlayPcap"), scenario);
    }

    // ----- reading captures -----

    @Test
    void readsEveryContainerByteOrderAndLinkType() throws IOException {
        List<CaptureResult> results = new ArrayList<>();
        results.add(CaptureParser.read(pcap(dir.resolve("1.pcap"), call(), 1, false, false)));
        results.add(CaptureParser.read(pcap(dir.resolve("2.pcap"), call(), 1, true, true)));
        results.add(CaptureParser.read(pcap(dir.resolve("3.pcap"), call(), 1, false, true)));
        results.add(CaptureParser.read(pcap(dir.resolve("4.pcap"), call(), 1, true, false)));
        results.add(CaptureParser.read(pcapng(dir.resolve("5.pcapng"), call())));
        for (CaptureResult r : results) {
            assertEquals(57, r.totalFrames);
            assertEquals(7, r.messages.size());
            assertEquals(1_000_000_000L, r.messages.get(3).receivedTime);
            assertEquals(200, r.messages.get(3).statusCode);
            assertEquals("INVITE", r.messages.get(3).method);
            assertEquals(1, r.flows.size());
            assertEquals(50, r.flows.get(0).packets.size());
            assertEquals(1, r.callGroups.size());
        }
        // raw IP (101) and a VLAN tag: the endpoints are then named by IP address
        List<Frame> raw = new ArrayList<>(), vlan = new ArrayList<>();
        for (Frame f : call()) {
            raw.add(new Frame(f.nanos, Arrays.copyOfRange(f.data, 14, f.data.length)));
            boolean fromA = f.data[11] == 10;
            vlan.add(new Frame(f.nanos, ether(fromA, true, Arrays.copyOfRange(f.data, 14, f.data.length))));
        }
        CaptureResult r = CaptureParser.read(pcap(dir.resolve("raw.pcap"), raw, 101, false, false));
        assertEquals(Set.of(A, B), r.endpoints.keySet());
        assertTrue(r.notes.get(0).startsWith("The capture has no MAC addresses"), r.notes.toString());
        assertEquals(7, CaptureParser.read(pcap(dir.resolve("vlan.pcap"), vlan, 1, false, false)).messages.size());
    }

    @Test
    void reassemblesIpFragmentsAndTcpStreamsAndMarksCopies() throws IOException {
        List<Frame> frames = new ArrayList<>();
        // the INVITE in two IPv4 fragments, the second first
        byte[] u = udp(5060, 5060, request("INVITE", 1, null, sdp(A, 4000)).getBytes(StandardCharsets.UTF_8));
        byte[] first = Arrays.copyOfRange(u, 0, 200), rest = Arrays.copyOfRange(u, 200, u.length);
        frames.add(new Frame(1_000, ether(true, false, ipv4(A, B, 17, 7, 200 / 8, rest))));
        frames.add(new Frame(2_000, ether(true, false, ipv4(A, B, 17, 7, 0x2000, first))));
        // a BYE over TCP: SYN, then its two segments out of order
        byte[] bye = request("BYE", 2, "b1", "").getBytes(StandardCharsets.UTF_8);
        frames.add(new Frame(3_000, ether(true, false, ipv4(A, B, 6, 8, 0, tcp(40000, 5060, 999, 2, new byte[0])))));
        frames.add(new Frame(4_000, ether(true, false, ipv4(A, B, 6, 9, 0, tcp(40000, 5060, 1030, 0x18, Arrays.copyOfRange(bye, 30, bye.length))))));
        frames.add(new Frame(5_000, ether(true, false, ipv4(A, B, 6, 10, 0, tcp(40000, 5060, 1000, 0x18, Arrays.copyOfRange(bye, 0, 30))))));
        // the 200 to the BYE and a copy of it sent again
        frames.add(sip(6, false, response("200 OK", "BYE", 2, "")));
        frames.add(sip(7, false, response("200 OK", "BYE", 2, "")));
        CaptureResult r = CaptureParser.read(pcap(dir.resolve("f.pcap"), frames, 1, false, false));
        assertEquals(4, r.messages.size());
        CapturedSipMessage invite = r.messages.get(0);
        assertEquals("INVITE", invite.getMethodOrStatus());
        assertTrue(invite.isSdp());
        assertFalse(invite.isReliable);
        assertEquals("UDP", invite.transportProtocol);
        assertEquals("TCP", r.messages.get(1).transportProtocol);
        assertEquals("BYE", r.messages.get(1).method);
        assertEquals(40000, r.messages.get(1).remotePort);
        assertTrue(r.messages.get(2).isResponseComplete);
        assertTrue(r.messages.get(3).isAck);
        assertEquals(3, r.endpoints.get("02:00:00:00:00:14").asSourceCount + r.endpoints.get("02:00:00:00:00:14").asDestCount);

        // IPv6 in a Linux cooked capture: the INVITE in two fragments, and an unfragmented 100
        List<Frame> v6 = new ArrayList<>();
        v6.add(new Frame(1_000, sll(ipv6(true, 0, true, first))));
        v6.add(new Frame(2_000, sll(ipv6(true, 200, false, rest))));
        v6.add(new Frame(3_000, sll(ipv6(false, 0, false, udp(5060, 5060,
            response("100 Trying", "INVITE", 1, "").getBytes(StandardCharsets.UTF_8))))));
        r = CaptureParser.read(pcap(dir.resolve("v6.pcap"), v6, 113, false, false));
        assertEquals(2, r.messages.size());
        assertEquals("0:0:0:0:0:0:0:1", r.messages.get(0).remoteHost);
        assertTrue(r.messages.get(0).isSdp());
        assertEquals("100", r.messages.get(1).getMethodOrStatus());
    }

    @Test
    void sipMessagesParseCompactAndFoldedHeaders() {
        CapturedSipMessage m = CapturedSipMessage.parse("SIP/2.0 180 Ringing\r\nv: SIP/2.0/UDP h:5062;branch=z9hG4bKx;rport,"
            + " SIP/2.0/UDP p\r\nf: \"A\" <sip:1@h;x=1>;tag=ab\r\nt: <sip:2@h>\r\n ;tag=cd\r\ni: id9\r\n"
            + "CSeq: 7 INVITE\r\nl: 0\r\n\r\n");
        assertNotNull(m);
        assertFalse(m.isRequest);
        assertEquals("180", m.getMethodOrStatus());
        assertEquals("Ringing", m.reasonPhrase);
        assertEquals("INVITE", m.method);
        assertEquals(7, m.cseq);
        assertEquals("id9", m.callId);
        assertEquals("ab", m.getFromTag());
        assertEquals("cd", m.getToTag());
        assertEquals("SIP/2.0/UDP h:5062;branch=z9hG4bKx;rport", m.getTopVia());
        assertEquals("z9hG4bKx", CapturedSipMessage.getParameter(m.getTopVia(), "branch"));
        assertEquals("", CapturedSipMessage.getParameter(m.getTopVia(), "received"));
        assertEquals(1, m.getHeaders("Via", "v").size());
        assertNull(m.getHeader("Record-Route", null));
        assertFalse(m.isSdp());
        assertNull(CapturedSipMessage.parse("HTTP/1.1 200 OK\r\n\r\n"));
        byte[] tail = "xx\r\nOPTIONS sip:a SIP/2.0\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertFalse(CapturedSipMessage.looksLikeSip(tail, 0, tail.length));
        assertTrue(CapturedSipMessage.looksLikeSip(tail, 4, tail.length - 4));
        assertFalse(CapturedSipMessage.looksLikeSip(tail, 4, 10));
    }

    // ----- the dialog's choices and the SDP model -----

    @Test
    void dialogChoicesReachTheBuilder() throws IOException {
        List<Frame> frames = call();
        // a second 180 with another To tag makes the INVITE forked
        frames.add(3, sip(60, false, response("180 Ringing", "INVITE", 1, "").replace("tag=b1", "tag=b2")));
        CaptureResult capture = CaptureParser.read(pcap(dir.resolve("fork.pcap"), frames, 1, false, false));
        String endpoint = "02:00:00:00:00:0a";
        CaptureConfig config = new CaptureConfig();
        config.includedHosts = Set.of(CALL_ID);
        config.includedPorts = Set.of(CALL_ID); // Keep IDs
        ConverterSettings kept = SipScenarioBuilder.generateScenario(capture, endpoint, config);
        assertTrue(kept.label.contains("Call-ID: " + CALL_ID + "\r\n"), kept.label);
        assertTrue(kept.label.contains("From: <sip:100@[local_ip]>;tag=a1\r\n"), kept.label);
        config.includedPorts = null;
        config.excludedPorts = Set.of(CALL_ID); // forks not included
        ConverterSettings dropped = SipScenarioBuilder.generateScenario(capture, endpoint, config);
        assertEquals("", dropped.label);
        assertTrue(dropped.includes.get(0).contains("has multiple INVITE response tags"), dropped.includes.toString());
        // a pause chosen off by its key is not written
        config.excludedPorts = null;
        config.aliases = new java.util.HashMap<>();
        for (SessionKey pause : SipScenarioBuilder.generateScenario(capture, endpoint, config).filters)
            config.aliases.put(pause.callerIp, false);
        String label = SipScenarioBuilder.generateScenario(capture, endpoint, config).label;
        assertFalse(label.contains("cmd_Pause=10\r\n") || label.contains("cmd_Pause=1480"), label);
        assertTrue(label.contains("cmd_Pause=980\r\n"), label); // the RTP plays out before the BYE
    }

    @Test
    void parsesSdpIntoTheMediaModel() throws IOException {
        String text = "v=0\r\no=alice 2890844526 2 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "a=sendrecv\r\nm=audio 49170 RTP/SAVP 0 8 101\r\na=rtpmap:101 telephone-event/8000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEY\r\nm=application 9 TCP x\r\nc=IN IP4 127.0.0.3\r\n"
            + "m=video 0 RTP/AVP 96\r\nm=video 51372 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\nc=IN IP4 127.0.0.2\r\n";
        SessionDescription session = new SdpManager().parseSession(text.getBytes(StandardCharsets.US_ASCII));
        assertEquals("alice", session.username);
        assertEquals("", session.attributes.get("sendrecv"));
        assertEquals(3, session.mediaDescriptions.size());
        MediaDescription2 audio = session.mediaDescriptions.get(0);
        assertEquals(List.of("PCMU", "PCMA", "telephone-event"), audio.formats.stream().map(f -> f.name).toList());
        assertEquals("127.0.0.1", audio.connection.getHostAddress());
        assertEquals("AES_CM_128_HMAC_SHA1_80", audio.cryptos.get(0).networkType);
        assertEquals("inline:KEY", audio.cryptos.get(0).addressType);
        assertEquals("127.0.0.2", session.mediaDescriptions.get(2).connection.getHostAddress());
        assertEquals(96, SdpManager.findH264(session).payloadType);
        assertTrue(SdpManager.hasVideo(session));
        assertNull(SdpParser.parse("v=0\r\ns=x\r\n".getBytes(StandardCharsets.US_ASCII)));
    }

    // ----- the dialog -----

    @Test
    void dialogConvertsTheCapture() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        File capture = pcap(dir.resolve("call.pcap"), call(), 1, false, false);
        TraceToScenarioDialog[] dialog = new TraceToScenarioDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new TraceToScenarioDialog(null);
            dialog[0].setModal(false);
            dialog[0].setVisible(true);
        });
        new TraceLoader(dialog[0], capture).execute();
        waitFor(() -> dialog[0].convertButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            field(dialog[0], "scenarioFileField").setText(dir.resolve("gui.txt").toString());
            field(dialog[0], "rtpFolderField").setText(dir.resolve("rtp").toString());
            assertEquals(1, dialog[0].dialogs.size());
            dialog[0].convertButton.doClick();
        });
        waitFor(() -> dialog[0].notesArea.getText().startsWith("Scenario written"));
        String scenario = Files.readString(dir.resolve("gui.txt"));
        assertTrue(scenario.contains("cmd_PlayPcap=") && scenario.contains("gui_rtp1_audio.pcap"), scenario);
        assertTrue(Files.exists(dir.resolve("rtp/gui_rtp1_audio.pcap")));
        assertTrue(dialog[0].notesArea.getText().contains("3 messages to send, 4 messages to wait for"),
            dialog[0].notesArea.getText());
        String shot = System.getProperty("capture.screenshot");
        if (shot != null) {
            SwingUtilities.invokeAndWait(() -> {
                BufferedImage image = new BufferedImage(dialog[0].getWidth(), dialog[0].getHeight(), BufferedImage.TYPE_INT_RGB);
                dialog[0].paint(image.getGraphics());
                try { ImageIO.write(image, "png", new File(shot)); } catch (IOException e) { throw new RuntimeException(e); }
            });
        }
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
    }

    static JTextField field(Object owner, String name) {
        try {
            var f = TraceToScenarioDialog.class.getDeclaredField(name);
            f.setAccessible(true);
            return (JTextField) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(done.getAsBoolean());
    }
}
