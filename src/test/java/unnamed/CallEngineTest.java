/*
 * The call engine through its own classes: scenarios parsed by ScenarioEntry.parse into the
 * EntryRegistry, calls stepped by CallSession against a transport that keeps what it is given to
 * send, and a host that plays the run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CallEngineTest {

    /** A transport that keeps the packets it is given to send. */
    static final class SentPackets extends SipTransport {
        final List<String> sent = new CopyOnWriteArrayList<>();

        SentPackets() throws Exception {
            super(InetAddress.getLoopbackAddress(), 5060);
        }

        @Override
        public void handlePacket(SipPacket packet) {
            sent.add(packet.text);
        }

        @Override
        public void processPacket(SipPacket packet, SrtpSession session) {
        }

        @Override
        public void handleMessage(SrtpSession session) {
        }
    }

    /** The run: one call table, the transport, and whether the run ended. */
    static class Run implements CallHost {
        final CallDatabase calls = new CallDatabase(true);
        final SipTransport transport;
        volatile boolean done;

        Run(SipTransport transport) {
            this.transport = transport;
        }

        public void markChanged(ScenarioEntry entry) {
        }

        public CallDatabase getCallTable() {
            return calls;
        }

        public CallGenerator getCallGenerator() {
            return null;
        }

        public Vector getSockets() {
            return new Vector();
        }

        public SipTransport getReceiverSlot() {
            return transport;
        }

        public RtpSender getTransport(String source) {
            return null;
        }

        public RtpSender getTransportFor(String source) {
            return null;
        }

        public void forgetCallKey(SrtpSession stream) {
        }

        public void onAllCallsStarted() {
        }

        public boolean checkAllCallsDone() {
            return done = calls.isLimitReached() && calls.isIdle();
        }
    }

    SentPackets transport;
    Run run;

    @BeforeEach
    void setUp() throws Exception {
        Settings settings = Settings.getInstance();
        settings.clientMode = true;
        settings.totalCalls = 1;
        settings.maxConcurrent = 1;
        settings.sipTimerT1Ms = 500;
        settings.sipTimerT2Ms = 4000;
        settings.remoteAddress = InetAddress.getLoopbackAddress();
        settings.remotePort = 5070;
        SipVariableRegistry.refreshAll();
        CallFlowRegistry.reset();
        CallSession.resetSession();
        transport = new SentPackets();
        run = new Run(transport);
    }

    static void load(String... blocks) {
        new EntryRegistry();
        for (String block : blocks) {
            EntryRegistry.addEntry(ScenarioEntry.parse(block));
        }
        EntryRegistry.refreshEntryArray();
    }

    CallSession startCall() {
        CallSession call = new CallSession(run);
        run.calls.addCall(call, call.callId, true);
        call.start();
        return call;
    }

    static SipPacket packet(String text) {
        return new SipPacket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5070), text.getBytes(StandardCharsets.UTF_8));
    }

    static final String INVITE = "---------->\r\nINVITE sip:b@[remote_ip] SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\n"
            + "From: <sip:a@x>;tag=1\r\nTo: <sip:b@x>\r\nCall-ID: [call_number].[run_tag]@x\r\nCSeq: [cseq+1] INVITE\r\nMax-Forwards: 70\r\n"
            + "Content-Type: application/sdp\r\nContent-Length: [len]\r\n\r\nv=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio [media_port] RTP/AVP 0\r\n";

    static final String ACK = "---------->\r\nACK sip:b@x SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\nFrom: <sip:a@x>;tag=1\r\nTo: <sip:b@x>;[peer_tag_param]\r\n"
            + "Call-ID: [call_number].[run_tag]@x\r\nCSeq: [cseq] ACK\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";

    static String answer(CallSession call, String status) {
        return "SIP/2.0 " + status + "\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\nFrom: <sip:a@x>;tag=1\r\nTo: <sip:b@x>;tag=99\r\n"
                + "Call-ID: " + call.callId + "@x\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";
    }

    @Test
    void clientCallSendsResolvedMessagesWaitsForTheAnswerAndEnds() {
        load(INVITE, "<----------\r\nSIP/2.0 200 OK\r\n", ACK);
        CallSession call = startCall();

        assertEquals(1, transport.sent.size());
        String invite = transport.sent.get(0);
        assertTrue(invite.contains("Call-ID: " + call.callId + "@x") && invite.contains("CSeq: 1 INVITE"), invite);
        assertTrue(invite.contains("[local_port]") && !invite.contains("[len]") && !invite.contains("[branch]"), invite);
        String body = invite.substring(invite.indexOf("\r\n\r\n") + 4);
        assertTrue(invite.contains("Content-Length: " + body.length() + "\r\n"), invite);
        assertEquals(1, call.entryIndex);
        assertFalse(run.done);

        call.onMessage(packet(answer(call, "200 OK")));

        assertEquals(2, transport.sent.size());
        assertTrue(transport.sent.get(1).contains("CSeq: 1 ACK") && transport.sent.get(1).contains("To: <sip:b@x>;tag=99"), transport.sent.get(1));
        assertTrue(run.calls.isIdle());
        assertTrue(run.done);
        assertEquals(1, EntryRegistry.getEntry(1).executionCount.get());
    }

    @Test
    void unexpectedMessageIsCountedAtTheEntryTheCallWaitsAt() {
        load(INVITE, "<----------\r\nSIP/2.0 200 OK\r\n");
        CallSession call = startCall();

        call.onMessage(packet(answer(call, "486 Busy Here")));

        ScenarioEntry expected = EntryRegistry.getEntry(1);
        assertEquals(1, expected.attemptCount.get());
        assertEquals("1x486", expected.describeOccurrences());
        assertEquals(1, call.entryIndex);
    }

    @Test
    void unexpectedMessageLeavesTheTimersAndACopyOfThe2xxGetsTheAckAgain() {
        Settings.getInstance().sipTimerT1Ms = 100;
        load(INVITE.replace("---------->", "---------->;retrans"), "<----------\r\nSIP/2.0 200 OK\r\n", ACK, "<----------\r\nBYE sip:a@x SIP/2.0\r\n");
        CallSession call = startCall();
        long start = System.currentTimeMillis();

        call.onMessage(packet(answer(call, "183 Session Progress")));
        call.checkTimers(start + 150);
        assertEquals(2, transport.sent.size(), "the INVITE is sent again after an unexpected 183");

        String ok = answer(call, "200 OK");
        call.onMessage(packet(ok));
        call.onMessage(packet(ok));
        assertEquals(4, transport.sent.size());
        assertTrue(transport.sent.get(3).startsWith("ACK ") && transport.sent.get(3).equals(transport.sent.get(2)), transport.sent.get(3));
        assertEquals(0, EntryRegistry.getEntry(3).attemptCount.get(), "the copy is no unexpected message");
        assertEquals(1, EntryRegistry.getEntry(1).attemptCount.get());
    }

    @Test
    void aMessageTakenByAConditionIsTheLastMessage() {
        load(INVITE, "condition=if (Resp == 486) goto busy", "<----------\r\nSIP/2.0 200 OK\r\n", "label=busy", "assert=status 486");
        CallSession call = startCall();

        call.onMessage(packet(answer(call, "486 Busy Here")));

        assertEquals(0, EntryRegistry.getEntry(4).attemptCount.get(), "the assertion reads the 486");
        assertTrue(run.done);
        assertNull(CallFlowRegistry.firstUnfinished());
    }

    @Test
    void theConditionsStillTakeAMessageAfterAnUnexpectedOne() {
        load(INVITE, "condition=if (Resp == 486) goto busy", "condition=if (Resp == 603) goto busy",
                "<----------\r\nSIP/2.0 200 OK\r\n", "label=busy");
        CallSession call = startCall();

        call.onMessage(packet(answer(call, "180 Ringing")));
        assertEquals(1, call.entryIndex);
        call.onMessage(packet(answer(call, "486 Busy Here")));

        assertTrue(run.done, "the first condition takes the 486");
    }

    @Test
    void variablesConditionsAndJumps() {
        load("x=rand[5-5]", "set_Variable=y - =[$x]+10",
                "condition=if (y == 15) goto skip",
                "set_Variable=z - =never",
                "label=skip",
                "set_Variable=w \"To:\" \"tag=*\"",
                "cmd_Pause=0");
        CallSession call = new CallSession(run);
        call.lastMessage = "SIP/2.0 200 OK\r\nTo: <sip:b@x>;tag=abc\r\n\r\n";
        run.calls.addCall(call, call.callId, true);
        call.start();

        assertEquals("5 15 abc", call.resolve("[$x] [$y] [$w]"));
        assertNull(call.resolve("[$z]"), "the jump skips the entry after the condition");
        assertEquals(call.callNumber + " [local_port] [unknown]", call.resolve("[call_number] [local_port] [unknown]"));
        assertTrue(run.done, "the call ends after its last entry");
    }

    @Test
    void failedAssertionFailsTheCall() {
        load(INVITE, "<----------\r\nSIP/2.0 486 Busy Here\r\n", "assert=status 200", "cmd_Pause=0");
        CallSession call = startCall();

        call.onMessage(packet(answer(call, "486 Busy Here")));

        assertEquals(1, EntryRegistry.getEntry(2).attemptCount.get());
        assertEquals(0, EntryRegistry.getEntry(3).executionCount.get());
        assertTrue(run.calls.isIdle());
        assertNotNull(CallFlowRegistry.firstUnfinished(), "a failed call is registered as not finished");
    }

    @Test
    void unknownLabelFailsTheCall() {
        load("goto=nowhere", "cmd_Pause=0");
        CallSession call = startCall();

        assertEquals(0, EntryRegistry.getEntry(1).executionCount.get());
        assertTrue(run.calls.isIdle());
        assertTrue(run.done);
        assertTrue(call.tracker.callFlow.getFinalStatus().contains("nowhere"), call.tracker.callFlow.getFinalStatus());
    }

    @Test
    void retransmissionsOnTheTimersThenTimeout() {
        Settings.getInstance().sipTimerT1Ms = 100;
        load(INVITE.replace("---------->", "---------->;retrans"), "<----------\r\nSIP/2.0 200 OK\r\n");
        CallSession call = startCall();
        long start = System.currentTimeMillis();

        // T1 100 ms: again at 100, 300, 700, 1500, 3100, 6300 ms (INVITE doubles without T2)
        for (long t = start; t <= start + 6300; t += 50) {
            call.checkTimers(t);
        }
        assertEquals(7, transport.sent.size(), "the INVITE and six retransmissions");
        assertEquals(transport.sent.get(0), transport.sent.get(6));
        assertFalse(run.calls.isIdle());

        // no answer within 64*T1: the call times out
        for (long t = start + 6350; t <= start + 12800; t += 50) {
            call.checkTimers(t);
        }
        assertEquals(7, transport.sent.size());
        assertEquals(1, EntryRegistry.getEntry(1).attemptCount.get(), "the timeout is counted at the entry waited at");
        assertTrue(run.calls.isIdle());
    }

    @Test
    void nonInviteRetransmissionsAreCappedAtT2() {
        Settings.getInstance().sipTimerT1Ms = 100;
        Settings.getInstance().sipTimerT2Ms = 400;
        load(INVITE.replace("---------->", "---------->;retrans").replace("INVITE", "OPTIONS"), "<----------\r\nSIP/2.0 200 OK\r\n");
        startCall();
        long start = System.currentTimeMillis();

        // again at 100, 300, 700, then every 400 ms up to 6300 ms
        for (long t = start; t <= start + 6300; t += 50) {
            for (Object call : run.calls.values()) ((CallSession) call).checkTimers(t);
        }
        assertEquals(1 + 17, transport.sent.size());
        assertFalse(run.calls.isIdle());
    }

    @Test
    void savedValuesRemoteMediaPortConcurrencyRtpAndANewDialog() throws Exception {
        load(INVITE, "<----------\r\nSIP/2.0 200 OK\r\n", "sdp=save(SDP)", "peer=save(REMOTE_IP_PORT)", "cmd_setRemote=127.0.0.3:5080",
                "cmd_setMediaPort=7000", "cmd_Spec=setCC(3)", "waitRTP", "cmd_NewDialog", "<----------\r\nNOTIFY sip:a@x SIP/2.0\r\n");
        PacketReceiver receiver = new PacketReceiver(run);
        receiver.start();
        try {
            CallSession call = startCall();
            call.onMessage(packet(answer(call, "200 OK").replace("Content-Length: 0\r\n\r\n",
                    "Content-Type: application/sdp\r\nContent-Length: 48\r\n\r\nv=0\r\nc=IN IP4 127.0.0.2\r\nm=audio 4000 RTP/AVP 0\r\n\r\n")));

            assertTrue(call.resolve("[$sdp]").contains("m=audio 4000"), call.resolve("[$sdp]"));
            assertEquals("127.0.0.1:5070", call.resolve("[$peer]"));
            assertEquals(InetAddress.getByName("127.0.0.3"), call.remoteAddress);
            assertEquals(5080, call.remotePort);
            assertEquals(7000, call.localMediaPort);
            assertEquals(3, Settings.getInstance().maxConcurrent);
            // waitRTP goes on once RTP came
            assertEquals(7, call.entryIndex);
            call.markActive();
            call.poll();
            assertTrue(call.awaitingDialog);
            // the other side's new dialog goes to the call that waits for it
            transport.listener.onPacket(packet("NOTIFY sip:a@x SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK8\r\nFrom: <sip:b@x>;tag=5\r\n"
                    + "To: <sip:a@x>;tag=1\r\nCall-ID: other@x\r\nCSeq: 1 NOTIFY\r\nContent-Length: 0\r\n\r\n"));
            for (int i = 0; i < 200 && !run.done; i++) {
                Thread.sleep(10);
            }
            assertTrue(run.done);
            assertEquals(1, EntryRegistry.getEntry(9).executionCount.get());
        } finally {
            receiver.requestStop();
        }
    }

    @Test
    void serverCallStartsOnANewCallIdAndAnswersFromTheRequest() throws Exception {
        Settings.getInstance().clientMode = false;
        load("<----------\r\nINVITE sip:b@x SIP/2.0\r\n",
                "---------->\r\nSIP/2.0 200 OK\r\n[last_Via:]\r\n[last_From:]\r\n[last_To:];tag=[call_number]\r\n[last_Call-ID:]\r\n[last_CSeq:]\r\nContent-Length: 0\r\n\r\n",
                "<----------\r\nACK sip:b@x SIP/2.0\r\n");
        PacketReceiver receiver = new PacketReceiver(run);
        assertSame(receiver, transport.listener);
        receiver.start();
        try {
            String invite = "INVITE sip:b@x SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK7\r\nFrom: <sip:a@x>;tag=1\r\nTo: <sip:b@x>\r\n"
                    + "Call-ID: abc@x\r\nCSeq: 7 INVITE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
            transport.listener.onPacket(packet(invite));
            for (int i = 0; i < 200 && transport.sent.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(1, transport.sent.size());
            String response = transport.sent.get(0);
            assertTrue(response.startsWith("SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK7\r\n"), response);
            assertTrue(response.contains("To: <sip:b@x>;tag=1\r\n") && response.contains("CSeq: 7 INVITE"), response);

            // The INVITE again is answered again from the call's transactions
            transport.listener.onPacket(packet(invite));
            transport.listener.onPacket(packet(invite.replace("INVITE sip", "ACK sip").replace("7 INVITE", "7 ACK")));
            for (int i = 0; i < 200 && !run.done; i++) {
                Thread.sleep(10);
            }
            assertEquals(2, transport.sent.size());
            assertTrue(run.done);
        } finally {
            receiver.requestStop();
        }
    }

    @Test
    void pauseEndsOnItsDeadline() throws Exception {
        load("cmd_Pause=50", "x=rand[1-1]");
        PauseScheduler scheduler = new PauseScheduler(run);
        try {
            CallSession call = startCall();
            assertTrue(call.pauseScheduled);
            assertNull(call.resolve("[$x]"));
            scheduler.start();
            for (int i = 0; i < 200 && !run.done; i++) {
                Thread.sleep(10);
            }
            assertEquals("1", call.resolve("[$x]"));
            assertTrue(run.done);
        } finally {
            scheduler.requestStop();
        }
    }

    @Test
    void generatorKeepsTheConcurrentLimitAndTheTotal() throws Exception {
        Settings.getInstance().totalCalls = 3;
        Settings.getInstance().maxConcurrent = 0;
        Settings.getInstance().callsPerSecond = 1000;
        load(INVITE, "<----------\r\nSIP/2.0 200 OK\r\n");
        CallGenerator generator = new CallGenerator(run);
        generator.start();
        generator.join(2000);

        assertEquals(3, run.calls.startedCount.get());
        assertEquals(3, transport.sent.size());
        assertEquals(Integer.MAX_VALUE, CallDatabase.getCallLimit(), "maxConcurrent 0 leaves the edition's limit alone");
    }

    @Test
    void messageChecksAndTheScenarioLint() {
        SipSdpChecker.reset();
        load(INVITE.replace("t=0 0\r\n", ""), "<----------\r\nSIP/2.0 200 OK\r\n");
        CallSession call = startCall();
        call.onMessage(packet(answer(call, "200 OK").replace("To: <sip:b@x>;tag=99", "To: <sip:b@x>")));

        ValidationSummary summary = SipSdpChecker.snapshot();
        assertEquals(2, summary.messageCount);
        assertEquals(2, summary.problemCount, summary.kinds.toString());
        assertEquals(call.callId, ((SipIssue) summary.kinds.get(0)).firstCallId);
        LintIssue lint = (LintIssue) SipMessageChecker.lintCurrent().get(0);
        assertEquals(0, lint.index);
        assertTrue(lint.message.contains("t= line is missing"), lint.message);
    }
}
