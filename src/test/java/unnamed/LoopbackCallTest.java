/*
 * A client call over loopback UDP through the SocketManager transport: the engine's PacketReceiver
 * takes the answers from the socket, and the other side is a plain socket in the test that answers
 * the INVITE and takes the ACK and the BYE.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoopbackCallTest {

    static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
    }

    static void answer(DatagramSocket socket, String request, String status, int port) throws Exception {
        String response = "SIP/2.0 " + status + "\r\n" + SipHeaders.collectHeaderLines(request, "Via:", true) + "\r\n"
                + SipHeaders.collectHeaderLines(request, "From:", true) + "\r\n" + SipHeaders.collectHeaderLines(request, "To:", true) + ";tag=9\r\n"
                + SipHeaders.collectHeaderLines(request, "Call-ID:", true) + "\r\n" + SipHeaders.collectHeaderLines(request, "CSeq:", true)
                + "\r\nContent-Length: 0\r\n\r\n";
        byte[] bytes = response.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    void clientCallOverLoopbackUdp() throws Exception {
        try (DatagramSocket far = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            far.setSoTimeout(5000);
            Settings settings = Settings.getInstance();
            settings.transport = TransportType.UDP;
            settings.clientMode = true;
            settings.totalCalls = 1;
            settings.maxConcurrent = 1;
            settings.localAddress = InetAddress.getLoopbackAddress();
            settings.remoteAddress = InetAddress.getLoopbackAddress();
            settings.remotePort = far.getLocalPort();
            SipVariableRegistry.refreshAll();
            CallSession.resetSession();
            String request = "[request] sip:b@[remote_ip]:[remote_port] SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\n"
                    + "From: <sip:a@[local_ip]>;tag=1\r\nTo: <sip:b@[remote_ip]>[peer_tag_param]\r\nCall-ID: [call_number].[run_tag]@[local_ip]\r\n"
                    + "CSeq: [cseq] [request]\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
            new EntryRegistry();
            EntryRegistry.addEntry(ScenarioEntry.parse("---------->\r\n" + request.replace("[request]", "INVITE").replace("[cseq]", "[cseq+1]")));
            EntryRegistry.addEntry(ScenarioEntry.parse("<----------\r\nSIP/2.0 200 OK\r\n"));
            EntryRegistry.addEntry(ScenarioEntry.parse("---------->\r\n" + request.replace("[request]", "ACK").replace("[peer_tag_param]", ";[peer_tag_param]")));
            EntryRegistry.addEntry(ScenarioEntry.parse("---------->\r\n" + request.replace("[request]", "BYE").replace("[peer_tag_param]", ";[peer_tag_param]").replace("[cseq]", "[cseq+1]")));
            EntryRegistry.addEntry(ScenarioEntry.parse("<----------\r\nSIP/2.0 200 OK\r\n"));
            EntryRegistry.refreshEntryArray();

            SocketManager transport = new SocketManager(InetAddress.getLoopbackAddress(), 0);
            CallEngineTest.Run run = new CallEngineTest.Run(transport);
            PacketReceiver receiver = new PacketReceiver(run);
            receiver.start();
            CallGenerator generator = new CallGenerator(run);
            try {
                generator.start();
                String invite = receive(far);
                assertTrue(invite.startsWith("INVITE sip:b@") && invite.contains(":" + transport.localPort + ";branch=z9hG4bK"), invite);
                answer(far, invite, "200 OK", transport.localPort);
                String ack = receive(far);
                assertTrue(ack.startsWith("ACK ") && ack.contains(";tag=9") && ack.contains("CSeq: 1 ACK"), ack);
                String bye = receive(far);
                assertTrue(bye.startsWith("BYE ") && bye.contains("CSeq: 2 BYE"), bye);
                answer(far, bye, "200 OK", transport.localPort);
                for (int i = 0; i < 300 && !run.done; i++) {
                    Thread.sleep(10);
                }
                assertTrue(run.done);
                assertEquals(1, EntryRegistry.getEntry(4).executionCount.get());
                // the call flow shows the messages as they went on the wire
                String flow = CallFlowRegistry.recentCalls().get(0).toText(true);
                assertTrue(flow.contains("127.0.0.1:" + transport.localPort + ";branch=") && !flow.contains("[local_port]"), flow);
            } finally {
                generator.requestStop();
                receiver.requestStop();
                transport.close();
            }
        }
    }
}
