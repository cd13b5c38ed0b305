/*
 * Media in a client call over loopback UDP through SocketManager, the call stepped by CallSession
 * from a scenario with SDP, the other side plain sockets in the test: cmd_RTPEcho sends back the
 * RTP received; the a=crypto lines of the two SDPs protect what cmd_PlayPcap sends and check what
 * arrives for the audio receiver; the H.264 offered in the answer gets a VideoReceiver on the
 * call's [video_port], whose pictures waitVideo waits for, stopped at the end of the call;
 * cmd_RTPSpeech sends in the first audio format of the answer that it can encode; a video file
 * played goes from the call's [video_port] to the answer's m=video port with its H264 payload type.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaCallTest {

    /** The run of CallEngineTest, with the RTP senders made as RunController makes them. */
    static final class Host extends CallEngineTest.Run {
        final Vector<RtpSender> senders = new Vector<>();
        AudioOutput microphone = Settings.getInstance().audioDevice;

        Host(SipTransport transport) {
            super(transport);
        }

        @Override
        public RtpSender getTransport(String source) {
            for (RtpSender sender : senders) {
                if (sender.sourceName.equalsIgnoreCase(source)) {
                    return sender;
                }
            }
            return null;
        }

        @Override
        public RtpSender getTransportFor(String source) {
            RtpSender sender = new RtpSender(transport, source, microphone);
            sender.start();
            senders.add(sender);
            return sender;
        }

        @Override
        public void forgetCallKey(SrtpSession stream) {
            for (RtpSender sender : senders) {
                sender.removeClient(stream);
            }
        }
    }

    static final String REQUEST = "[request] sip:b@[remote_ip]:[remote_port] SIP/2.0\r\nVia: SIP/2.0/UDP [local_ip]:[local_port];branch=[branch]\r\n"
            + "From: <sip:a@[local_ip]>;tag=1\r\nTo: <sip:b@[remote_ip]>[peer_tag_param]\r\nCall-ID: [call_number].[run_tag]@[local_ip]\r\n"
            + "CSeq: [cseq] [request]\r\nMax-Forwards: 70\r\n";
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
    static final String OFFER_CRYPTO = "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz\r\n";
    static final String ANSWER_CRYPTO = "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj\r\n";

    DatagramSocket far, farRtp;
    SocketManager transport;
    Host host;
    PacketReceiver receiver;
    CallGenerator generator;
    CallMaintainer maintainer;

    @BeforeEach
    void open() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        far = new DatagramSocket(0, loopback);
        farRtp = new DatagramSocket(0, loopback);
        far.setSoTimeout(5000);
        farRtp.setSoTimeout(5000);
        Settings settings = Settings.getInstance();
        settings.transport = TransportType.UDP;
        settings.clientMode = true;
        settings.totalCalls = 1;
        settings.maxConcurrent = 1;
        settings.localAddress = loopback;
        settings.remoteAddress = loopback;
        settings.remotePort = far.getLocalPort();
        try (DatagramSocket free = new DatagramSocket(0, loopback)) {
            settings.mediaPort = free.getLocalPort() & ~1;
        }
        settings.rtpModes = EnumSet.noneOf(RtpMode.class);
        SipVariableRegistry.refreshAll();
        CallSession.resetSession();
        transport = new SocketManager(loopback, 0);
        host = new Host(transport);
        settings.handler = host;
    }

    @AfterEach
    void close() {
        generator.requestStop();
        receiver.requestStop();
        maintainer.stopRequested = true;
        for (RtpSender sender : host.senders) {
            sender.stopSending();
        }
        transport.close();
        far.close();
        farRtp.close();
    }

    /** Loads the scenario and starts the call, returning the INVITE it sent. */
    String start(String... entries) throws Exception {
        new EntryRegistry();
        for (String entry : entries) {
            EntryRegistry.addEntry(ScenarioEntry.parse(entry));
        }
        EntryRegistry.refreshEntryArray();
        receiver = new PacketReceiver(host);
        receiver.start();
        maintainer = new CallMaintainer(host);
        maintainer.start();
        generator = new CallGenerator(host);
        generator.start();
        return LoopbackCallTest.receive(far);
    }

    static String out(String request, String sdp) {
        String head = "---------->\r\n" + REQUEST.replace("[request]", request).replace("[cseq]", request.equals("INVITE") ? "[cseq+1]" : "[cseq]");
        return sdp == null ? head + "Content-Length: 0\r\n\r\n"
                : head + "Content-Type: application/sdp\r\nContent-Length: [len]\r\n\r\n" + sdp;
    }

    void answer(String invite, String sdp) throws Exception {
        String response = "SIP/2.0 200 OK\r\n" + SipHeaders.collectHeaderLines(invite, "Via:", true) + "\r\n"
                + SipHeaders.collectHeaderLines(invite, "From:", true) + "\r\n" + SipHeaders.collectHeaderLines(invite, "To:", true) + ";tag=9\r\n"
                + SipHeaders.collectHeaderLines(invite, "Call-ID:", true) + "\r\n" + SipHeaders.collectHeaderLines(invite, "CSeq:", true)
                + "\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
        byte[] bytes = response.getBytes(StandardCharsets.ISO_8859_1);
        far.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), transport.localPort));
    }

    /** Answers the BYE and waits for the end of the run. */
    void end() throws Exception {
        String bye = LoopbackCallTest.receive(far);
        assertTrue(bye.startsWith("BYE "), bye);
        LoopbackCallTest.answer(far, bye, "200 OK", transport.localPort);
        for (int i = 0; i < 300 && !host.done; i++) {
            Thread.sleep(10);
        }
        assertTrue(host.done);
    }

    static int port(String message, String media) {
        Matcher m = Pattern.compile("(?m)^m=" + media + " (\\d+) ").matcher(message);
        assertTrue(m.find(), message);
        return Integer.parseInt(m.group(1));
    }

    byte[] receiveRtp() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        farRtp.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    void sendTo(int port, byte[] rtp) throws Exception {
        farRtp.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
    }

    static byte[] pcmu(int seq, byte[] payload) {
        RtpPacket packet = new RtpPacket();
        packet.version = 2;
        packet.sequenceNumber = seq;
        packet.timestamp = 160L * seq;
        packet.ssrc = 0x4321;
        packet.data = payload.clone();
        return RtpPacketCodec.serialize(packet);
    }

    @Test
    void echoSendsBackWhatTheCallReceives() throws Exception {
        String invite = start(out("INVITE", SDP + "m=audio [media_port] RTP/AVP 0\r\n"), "<----------\r\nSIP/2.0 200 OK\r\n",
                out("ACK", null).replace("[peer_tag_param]", ";[peer_tag_param]"), "cmd_RTPEcho", "waitRTP",
                out("BYE", null).replace("[peer_tag_param]", ";[peer_tag_param]").replace("[cseq]", "[cseq+1]"), "<----------\r\nSIP/2.0 200 OK\r\n");
        int mediaPort = port(invite, "audio");
        assertEquals(Settings.getInstance().mediaPort, mediaPort);
        answer(invite, SDP + "m=audio " + farRtp.getLocalPort() + " RTP/AVP 0\r\n");
        assertTrue(LoopbackCallTest.receive(far).startsWith("ACK "));
        byte[] sent = VideoReceiveTest.rtp(1, 160, true, "echo".getBytes());
        // The echo starts with the entry after the ACK: what arrives before it is not sent back.
        farRtp.setSoTimeout(200);
        byte[] echoed = null;
        for (int i = 0; i < 25 && echoed == null; i++) {
            sendTo(mediaPort, sent);
            try {
                echoed = receiveRtp();
            } catch (java.net.SocketTimeoutException e) {
                // not echoing yet
            }
        }
        assertArrayEquals(sent, echoed);
        end();
    }

    @Test
    void speechSentInTheAnswersFirstFormatThatCanBeEncoded() throws Exception {
        host.microphone = new RtpSenderTest.WavMicrophone(RtpSenderTest.wav(RtpSenderTest.tone()));
        Settings.getInstance().loader = new AudioStreamReceiver(new AudioPlayerTest.RecordingOutput());
        String invite = start(out("INVITE", SDP + "m=audio [media_port] RTP/AVP 0 8 18\r\n"), "<----------\r\nSIP/2.0 200 OK\r\n",
                out("ACK", null).replace("[peer_tag_param]", ";[peer_tag_param]"), "cmd_RTPSpeech",
                out("BYE", null).replace("[peer_tag_param]", ";[peer_tag_param]").replace("[cseq]", "[cseq+1]"), "<----------\r\nSIP/2.0 200 OK\r\n");
        answer(invite, SDP + "m=audio " + farRtp.getLocalPort() + " RTP/AVP 9 0 8\r\na=rtpmap:9 G722/8000\r\n");
        assertTrue(LoopbackCallTest.receive(far).startsWith("ACK "));
        RtpPacket first = RtpPacketCodec.parse(receiveRtp());
        long start = System.nanoTime();
        for (int i = 1; i <= 10; i++) {
            RtpPacket packet = RtpPacketCodec.parse(receiveRtp());
            assertEquals(0, packet.payloadType);
            assertEquals(160, packet.data.length);
            assertEquals(160L * i, packet.timestamp - first.timestamp);
        }
        long took = (System.nanoTime() - start) / 1_000_000;
        assertTrue(took >= 150 && took < 600, "10 packets in " + took + " ms");
        end();
    }

    @Test
    void cryptoLinesProtectTheCallsRtpAndVideoIsDecoded(@TempDir File dir) throws Exception {
        List<PayloadChunk> chunks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            byte[] payload = new byte[160];
            Arrays.fill(payload, (byte) i);
            chunks.add(new PayloadChunk(20_000_000L * i, VideoReceiveTest.rtp(i, 160L * i, false, payload)));
        }
        File pcap = new File(dir, "a.pcap");
        PcapWriter.write(pcap, chunks, 4000, 4002);
        AudioPlayerTest.RecordingOutput speaker = new AudioPlayerTest.RecordingOutput();
        AudioStreamReceiver audio = Settings.getInstance().loader = new AudioStreamReceiver(speaker);
        audio.running = true;
        Settings.getInstance().videoOn = true;

        String invite = start(out("INVITE", SDP + "m=audio [media_port] RTP/SAVP 0\r\n" + OFFER_CRYPTO + "m=video [video_port] RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"),
                "<----------\r\nSIP/2.0 200 OK\r\n", out("ACK", null).replace("[peer_tag_param]", ";[peer_tag_param]"),
                "cmd_PlayPcap=" + pcap.getPath(), "waitVideo=3;timeout=5000",
                out("BYE", null).replace("[peer_tag_param]", ";[peer_tag_param]").replace("[cseq]", "[cseq+1]"), "<----------\r\nSIP/2.0 200 OK\r\n");
        int mediaPort = port(invite, "audio"), videoPort = port(invite, "video");
        assertNotEquals(mediaPort, videoPort);
        String answerSdp = SDP + "m=audio " + farRtp.getLocalPort() + " RTP/SAVP 0\r\n" + ANSWER_CRYPTO
                + "m=video " + farRtp.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
        // the far side protects with its own line and checks with the offer's
        SrtpSession farSession = new SrtpSession(InetAddress.getLoopbackAddress(), mediaPort);
        farSession.configure(SdpParser.parse(answerSdp.getBytes()), SdpParser.parse(invite.substring(invite.indexOf("\r\n\r\n") + 4).getBytes()));
        answer(invite, answerSdp);
        assertTrue(LoopbackCallTest.receive(far).startsWith("ACK "));
        CallSession call = (CallSession) host.calls.values().iterator().next();

        // the pcap arrives protected, with a 10-byte tag
        for (int i = 0; i < 5; i++) {
            byte[] received = receiveRtp();
            assertEquals(182, received.length);
            RtpPacket packet = RtpPacketCodec.parseWithTail(received, 10);
            assertTrue(farSession.verifyAndDecrypt(packet, received), "packet " + i);
            assertArrayEquals(Arrays.copyOfRange(chunks.get(i).payload, 12, 172), packet.data);
        }

        // audio to the call's port is checked, decrypted and played; one with a bad tag is dropped
        SipPacket protectedBad = new SipPacket(null, pcmu(7, new byte[160]));
        farSession.protect(protectedBad);
        protectedBad.bytes[protectedBad.length - 1] ^= 1;
        sendTo(mediaPort, Arrays.copyOf(protectedBad.bytes, protectedBad.length));
        byte[] payload = new byte[160];
        Arrays.fill(payload, (byte) 0x2A);
        SipPacket good = new SipPacket(null, pcmu(8, payload));
        farSession.protect(good);
        sendTo(mediaPort, Arrays.copyOf(good.bytes, good.length));
        assertArrayEquals(new PcmuDecoder().process(payload), speaker.written.poll(5, TimeUnit.SECONDS));
        assertNull(speaker.written.poll(200, TimeUnit.MILLISECONDS));

        // H.264 to the call's video port: waitVideo goes on after 3 pictures
        assertSame(call.videoReceiver, transport.getListener(videoPort));
        int seq = 1;
        List<List<byte[]>> frames = VideoReceiveTest.encode(4);
        for (int f = 0; f < frames.size(); f++) {
            for (byte[] packet : VideoReceiveTest.packets(frames.get(f), seq, f * 3600L)) {
                sendTo(videoPort, packet);
                seq++;
            }
        }
        end();
        assertTrue(call.videoReceiver.decodedCount.get() >= 3);
        assertNull(transport.getListener(videoPort));
        transport.close();
        assertFalse(audio.running);
    }

    @Test
    void videoFileSentToTheAnswersVideoPort(@TempDir File dir) throws Exception {
        File clip = new File(dir, "clip.mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(clip, 25);
        for (int i = 0; i < 10; i++) {
            encoder.encodeNativeFrame(VideoReceiveTest.picture(i, ColorSpace.RGB));
        }
        encoder.finish();
        Settings.getInstance().videoOn = true;
        String invite = start(out("INVITE", SDP + "m=audio [media_port] RTP/AVP 0\r\nm=video [video_port] RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"),
                "<----------\r\nSIP/2.0 200 OK\r\n", out("ACK", null).replace("[peer_tag_param]", ";[peer_tag_param]"),
                "cmd_PlayPcap=" + clip.getPath(), "waitVideo=10;timeout=5000",
                out("BYE", null).replace("[peer_tag_param]", ";[peer_tag_param]").replace("[cseq]", "[cseq+1]"), "<----------\r\nSIP/2.0 200 OK\r\n");
        int videoPort = port(invite, "video");
        try (DatagramSocket farVideo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            answer(invite, SDP + "m=audio " + farRtp.getLocalPort() + " RTP/AVP 0\r\nm=video " + farVideo.getLocalPort() + " RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\n");
            assertTrue(LoopbackCallTest.receive(far).startsWith("ACK "));
            // the other side sends what it gets back as its own video, to the call's video port it came from
            farVideo.setSoTimeout(1000);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            int count = 0;
            try {
                while (true) {
                    farVideo.receive(packet);
                    assertEquals(videoPort, packet.getPort());
                    assertEquals(97, packet.getData()[1] & 0x7F);
                    farVideo.send(packet);
                    count++;
                }
            } catch (java.net.SocketTimeoutException e) {
                // the clip is done
            }
            assertTrue(count >= 10, count + " packets");
            end();
        }
    }
}
