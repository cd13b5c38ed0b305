/*
 * One call of a run: it steps itself through the scenario's entries, resolves the placeholders of
 * the messages it sends, matches the messages it receives against the entry it waits at, and ends
 * itself (endCall) or fails (stop). entryIndex is the entry the call is at and executedIndex the
 * last entry that ran at its position. advance moves to the next entry and carries on at once with
 * the entries that follow, until one of them has to wait for an event: a message, a pause deadline
 * (PauseScheduler), RTP or video (CallMaintainer polls), or the other side's dialog.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CallSession {

    // Numbers the calls of a run from 1; resetSession starts again.
    private static final AtomicInteger callCounter = new AtomicInteger();
    // Distinguishes the Call-IDs of one run from those of earlier runs.
    private static volatile String runTag = newRunTag();

    // A placeholder without brackets inside it: [name], [$var], [cseq+1], [last_Via:], ...
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]\\r\\n]*)\\]");
    private static final Pattern AUTHENTICATION = Pattern.compile("\\[authentication ([^\\]\\r\\n]*)\\]");
    private static final Pattern CSEQ = Pattern.compile("cseq(?:([+-])(\\d+))?");
    private static final Pattern SDP_PORT = Pattern.compile("(?m)^m=audio (\\d+)(?: \\S+)?((?: \\d+)*)");
    // The audio formats that speech can be sent in: PCMU, PCMA and G.729
    private static final Pattern SPEECH_FORMAT = Pattern.compile(" (0|8|18)\\b");
    private static final Pattern SDP_ADDRESS = Pattern.compile("(?m)^c=IN IP[46] ([^\\s/]+)");
    private static final Pattern TELEPHONE_EVENT = Pattern.compile("(?mi)^a=rtpmap:(\\d+) telephone-event/");

    /** The entry the call is at. */
    public int entryIndex;
    /** The last entry that ran at its position, so that it does not run twice there. */
    public int executedIndex = -1;

    /** The Call-ID the call is filed under in the call table (the part before '@'). */
    public String callId;
    public final int callNumber;
    // The values-file row of this call, for [field:column]
    public final int valuesRow;
    /** The CSeq number of the call's last request: [cseq] gives it, [cseq+n] raises it by n. */
    public final AtomicInteger sequence = new AtomicInteger();
    /** Counted as active in server mode too (calls the other side started). */
    public boolean alwaysCounted;
    /** Waits for the dialog that the other side opens at entry dialogIndex (after cmd_NewDialog). */
    public boolean awaitingDialog;
    public int dialogIndex = -1;
    public final CallHost callHost;
    public CallTracker tracker = new CallTracker();
    /** The responses sent, by the CSeq they answer, to answer a repeated request again; the ACK sent, by the final response it acknowledges. */
    public final SipTransactionCache transactions = new SipTransactionCache();
    public InetAddress remoteAddress;
    public int remotePort;
    /** Where the last message went; cmd_setRemote keeps it as savedTarget. */
    public InetSocketAddress currentTarget, savedTarget;

    /** The last message received; receivedMessage is the one being matched now. */
    public String lastMessage, receivedMessage;
    /** When the last request went out and the last response came in (ms). */
    public long requestTime, responseTime;

    public boolean pauseScheduled;
    public int pauseMillis;
    public long pauseDeadlineNanos;

    public SrtpSession rtpClient;
    public RtpSender rtpSender;
    public int telephoneEventPayload = 101;
    public boolean remoteOffersTelephoneEvent;
    public int localMediaPort;
    /** RTP packets seen for the call. */
    public volatile int rtpCount;
    public VideoReceiver videoReceiver;
    /** The call's local video port, taken from the transport's pool by [video_port]. */
    public int localVideoPort;
    /** The stream of a video file played in the call: from the video port to the other side's H.264 video. */
    public SrtpSession videoClient;
    // The last SDP sent and received: SRTP and video are set up once both are known
    private SessionDescription localSdp, remoteSdp;

    private final ConcurrentHashMap variables = new ConcurrentHashMap();
    private final AtomicBoolean ended = new AtomicBoolean();
    private int lastStatus;

    // The retransmission of the last message sent by an entry with ;retrans
    private String lastSent, retransmitText;
    private boolean retransmitInvite;
    private long retransmitStart, retransmitNext, retransmitInterval;
    private int retransmitNumber;
    // Set while a request sent waits for its first answer: the call times out after 64*T1
    private long awaitingAnswerSince;

    /**
     * A call of the run; the caller sets callId and the remote side. The remote side starts as the
     * one of the settings.
     */
    public CallSession(CallHost host) {
        this.callHost = host;
        this.callNumber = callCounter.incrementAndGet();
        this.valuesRow = FieldValues.nextRow();
        this.callId = callNumber + "." + runTag;
        this.remoteAddress = Settings.getInstance().remoteAddress;
        this.remotePort = Settings.getInstance().remotePort;
    }

    public static ScenarioEntry entryAt(int index) {
        return EntryRegistry.getEntry(index);
    }

    /** Numbers the calls of the next run from 1 again, under a new run tag. */
    public static void resetSession() {
        callCounter.set(0);
        runTag = newRunTag();
    }

    private static String newRunTag() {
        return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000));
    }

    // ===== Stepping

    /** Runs the call from its first entry until it has to wait. */
    public void start() {
        runSteps();
    }

    /** Moves to the next entry and carries on from there. */
    public synchronized void advance() {
        entryIndex++;
        runSteps();
    }

    /**
     * Jumps to the entry after the label and carries on from there; null, with the call left where
     * it is, when the scenario has no such label.
     */
    public synchronized ScenarioEntry goToLabel(String label) {
        int count = EntryRegistry.countEntries();
        for (int i = 0; i < count; i++) {
            ScenarioEntry entry = entryAt(i);
            if (entry.kind == ScenarioEntryKind.LABEL && ((LabelStatement) entry).name.equals(label)) {
                entryIndex = i;
                runSteps();
                return entry;
            }
        }
        return null;
    }

    /** True while the call waits for an event before its next step: a pause or the other side's dialog. */
    public boolean isWaiting() {
        return pauseScheduled || awaitingDialog;
    }

    /**
     * Runs the entry the call is at. An entry that did its work moves the call on itself (and so
     * runs the entries after it); one that returns false waits. Past the last entry the call ends.
     */
    synchronized void runSteps() {
        if (ended.get()) {
            return;
        }
        if (entryIndex >= EntryRegistry.countEntries()) {
            finish();
            return;
        }
        ScenarioEntry entry = entryAt(entryIndex);
        // A dialog that the other side opens after cmd_NewDialog comes under a new Call-ID
        if (entry.direction == MessageDirection.IN && entryIndex > 0 && entryAt(entryIndex - 1).kind == ScenarioEntryKind.NEW_DIALOG) {
            awaitingDialog = true;
            dialogIndex = entryIndex;
        }
        try {
            entry.execute(this, callHost);
        } catch (ScenarioException e) {
            stop(StopReason.FAILED, "scenario entry " + entryIndex + " '" + entry.getHeaderLine() + "': " + e.getMessage());
        }
    }

    /** Polled by the CallMaintainer: an entry that waits for something other than a message or a pause runs again. */
    synchronized void poll() {
        if (!ended.get() && !pauseScheduled && entryIndex < EntryRegistry.countEntries()
                && !(entryAt(entryIndex) instanceof SipMessage)) {
            runSteps();
        }
    }

    /** Called for RTP received for the call. */
    public void markActive() {
        rtpCount++;
    }

    /** waitRTP: goes on once RTP has been seen; otherwise the CallMaintainer polls it again. */
    public void waitForRtp(int seen) {
        if (seen > 0) {
            entryAt(entryIndex).checkPrecondition(this, callHost);
        }
    }

    // ===== Variables

    public void setVariable(String name, String value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    /**
     * Fills the placeholders of a text: [$var], [field:column], [call_number], [run_tag], [cseq],
     * [cseq+n], [cseq-n], [branch], [peer_tag_param], [ver], [media_port], [video_port],
     * [last_Header:] (the header lines of the last message received), [val_last_Header:] (their
     * value), the settings' placeholders, then [authentication username=..; password=..;] and last
     * [len]. [local_port] and any unknown placeholder stay as they are. Null when a [$var] is not
     * set.
     */
    public String resolve(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 128);
        Matcher m = PLACEHOLDER.matcher(text);
        int last = 0;
        while (m.find()) {
            String value = placeholder(m.group(1));
            if (value == null && m.group(1).startsWith("$")) {
                return null;
            }
            sb.append(text, last, m.start()).append(value == null ? m.group() : value);
            last = m.end();
        }
        String resolved = sb.append(text.substring(last)).toString();
        m = AUTHENTICATION.matcher(resolved);
        if (m.find()) {
            resolved = resolved.substring(0, m.start()) + authorization(m.group(1), resolved) + resolved.substring(m.end());
        }
        if (resolved.contains("[len]")) {
            int body = resolved.indexOf("\r\n\r\n");
            int length = body < 0 ? 0 : resolved.substring(body + 4).getBytes(StandardCharsets.UTF_8).length;
            resolved = resolved.replace("[len]", Integer.toString(length));
        }
        return resolved;
    }

    private String placeholder(String name) {
        if (name.startsWith("$")) {
            return (String) variables.get(name.substring(1));
        }
        if (name.startsWith("field:")) {
            return FieldValues.lookup(valuesRow, name.substring(6));
        }
        if (name.startsWith("last_") && name.endsWith(":")) {
            return lastMessage == null ? "" : SipHeaders.collectHeaderLines(lastMessage, name.substring(5), true);
        }
        if (name.startsWith("val_last_") && name.endsWith(":")) {
            String value = lastMessage == null ? null : SipHeaders.getNthHeaderValue(lastMessage, name.substring(9));
            return value == null ? "" : value;
        }
        Matcher cseq = CSEQ.matcher(name);
        if (cseq.matches()) {
            int delta = cseq.group(1) == null ? 0 : Integer.parseInt(cseq.group(2));
            return Integer.toString(sequence.addAndGet("-".equals(cseq.group(1)) ? -delta : delta));
        }
        switch (name) {
            case "call_number":
                return Integer.toString(callNumber);
            case "run_tag":
                return runTag;
            case "branch":
                return "z9hG4bK" + callNumber + "." + Long.toHexString(System.nanoTime());
            case "peer_tag_param":
                return peerTagParam();
            case "ver":
                return AppInfo.appVersion;
            case "media_port":
                return Integer.toString(mediaPort());
            case "video_port":
                return Integer.toString(videoPort());
            case "local_port":
                return null;
            default:
                return SipVariableRegistry.lookupVariable("[" + name + "]");
        }
    }

    // The other side's tag: the To tag of a response received, the From tag of a request received
    private String peerTagParam() {
        if (lastMessage == null) {
            return "";
        }
        String header = SipHeaders.getHeaderValueTrimmed(lastMessage, isResponse(lastMessage) ? "To" : "From", "");
        String tag = header == null ? "" : SipHeaders.matchWildcard(header + ";", "tag=*;");
        return tag == null || tag.isEmpty() ? "" : "tag=" + tag;
    }

    // The call's local media port, taken from the transport's pool on first use and opened there
    private int mediaPort() {
        if (localMediaPort == 0) {
            SipTransport transport = callHost.getReceiverSlot();
            localMediaPort = transport.allocateMediaPort();
            if (localMediaPort > 0) {
                transport.onIdle(localMediaPort);
            }
        }
        return localMediaPort;
    }

    // The call's local video port, a second port of the transport's pool, opened there on first use
    private int videoPort() {
        if (localVideoPort == 0) {
            SipTransport transport = callHost.getReceiverSlot();
            localVideoPort = transport.allocateMediaPort();
            if (localVideoPort > 0) {
                transport.onIdle(localVideoPort);
            }
        }
        return localVideoPort;
    }

    // The Digest credentials answering the challenge of the last message received (RFC 2617)
    private String authorization(String parameters, String request) {
        String username = parameter(parameters, "username");
        String password = parameter(parameters, "password");
        String challenge = lastMessage == null ? null : SipHeaders.getHeaderValueTrimmed(lastMessage, "Proxy-Authenticate", "");
        if (challenge == null && lastMessage != null) {
            challenge = SipHeaders.getHeaderValueTrimmed(lastMessage, "WWW-Authenticate", "");
        }
        if (challenge == null) {
            SipLogger.logWarning("Call " + callId + ": no challenge to answer with [authentication]");
            return "";
        }
        String realm = quoted(challenge, "realm");
        String nonce = quoted(challenge, "nonce");
        String opaque = quoted(challenge, "opaque");
        String qop = quoted(challenge, "qop");
        String firstLine = SipHeaders.firstLine(request);
        String[] words = firstLine.split(" ");
        String method = words[0];
        String uri = words.length > 1 ? words[1] : "";
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(username).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append('"');
        if (qop != null && qop.contains("auth")) {
            String cnonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
            sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2))
                    .append("\", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
        } else {
            sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        if (opaque != null) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return sb.append(", algorithm=MD5").toString();
    }

    private static String parameter(String parameters, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=([^;]*);").matcher(parameters);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String quoted(String header, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ===== Messages

    /** A start line of a response begins with the protocol version. */
    static boolean isResponse(String message) {
        return message.startsWith("SIP/2.0 ");
    }

    /** The method of a request or the status code of a response: what an entry and a message are matched on. */
    static String messageKey(String message) {
        String firstLine = SipHeaders.firstLine(message.trim());
        if (firstLine == null) {
            return "";
        }
        return isResponse(firstLine) ? (firstLine.length() >= 11 ? firstLine.substring(8, 11) : "") : SipHeaders.firstWord(firstLine);
    }

    /** Resolves the message and sends it to the call's remote side. */
    public synchronized void send(String wire) throws IOException {
        String text = resolve(wire);
        if (text == null) {
            throw new IOException("a variable of the message is not set");
        }
        String key = SipHeaders.extractCallIdHost(text);
        CallDatabase calls = callHost.getCallTable();
        // The call is filed under the Call-ID it sends, which may differ from the one it was given
        if (key != null && !key.equals(callId) && calls.dialogMode && !isResponse(text)) {
            calls.rekeyCall(this, callId, key);
            callId = key;
        }
        transmit(text);
        if (isResponse(text)) {
            String cseq = SipHeaders.getHeaderValueTrimmed(text, "CSeq", "");
            if (cseq != null) {
                transactions.put(cseq, text);
            }
        } else {
            requestTime = System.currentTimeMillis();
            if (!"ACK".equals(SipHeaders.firstWord(text))) {
                awaitingAnswerSince = requestTime;
            } else if (lastMessage != null) {
                transactions.put(lastMessage, text);
            }
        }
        // The body's media port is this call's: the other side's RTP comes there
        if (rtpClient != null && localMediaPort > 0) {
            rtpClient.localPort = localMediaPort;
        }
        SessionDescription sdp = new SdpManager().parseSession(SdpManager.extractBody(text));
        if (sdp != null) {
            localSdp = sdp;
            startMedia();
        }
        retransmitText = null;
        CallStats.incrementSent();
        SipSdpChecker.check(this, text, true);
    }

    // Puts a text on the wire to the call's remote side and into the call flow
    private void transmit(String text) {
        currentTarget = new InetSocketAddress(remoteAddress, remotePort);
        String wire = onWire(currentTarget, text);
        lastSent = text;
        tracker.onMessage(text);
        tracker.callFlow.addMessage(MessageKind.SENT, localName(), remoteName(), wire);
    }

    // Sends a text from the transport's SIP socket; gives it as it went on the wire, [local_port] filled in by the transport
    private String onWire(InetSocketAddress target, String text) {
        SipPacket packet = outgoing(callHost.getReceiverSlot(), target, text);
        callHost.getReceiverSlot().handlePacket(packet);
        return packet.text;
    }

    /** A message to send from the transport's SIP socket. */
    static SipPacket outgoing(SipTransport transport, InetSocketAddress target, String text) {
        SipPacket packet = new SipPacket(target, text.getBytes(StandardCharsets.UTF_8));
        packet.localAddress = transport.localAddress;
        packet.localPort = transport.localPort;
        return packet;
    }

    private String localName() {
        SipTransport transport = callHost.getReceiverSlot();
        return transport.localAddress == null ? "local" : transport.localAddress.getHostAddress() + ":" + transport.localPort;
    }

    private String remoteName() {
        return (remoteAddress == null ? "remote" : remoteAddress.getHostAddress()) + ":" + remotePort;
    }

    /** The last message sent is sent again with the RFC 3261 timers until an answer comes. */
    public synchronized void markRetransmit() {
        retransmitText = lastSent;
        retransmitInvite = lastSent != null && lastSent.startsWith("INVITE ");
        retransmitStart = System.currentTimeMillis();
        retransmitInterval = Settings.getInstance().sipTimerT1Ms;
        retransmitNext = retransmitStart + retransmitInterval;
        retransmitNumber = 0;
    }

    /** A condition took the message being matched: it is the call's last message, and no later entry takes it. */
    public void discardReceivedMessage() {
        take(receivedMessage);
        receivedMessage = null;
    }

    // The message the call's position takes is its last message and ends the waiting entry's timers
    private void take(String text) {
        lastMessage = text;
        retransmitText = null;
        awaitingAnswerSince = 0;
    }

    /** The remote side of the call's messages. */
    public InetSocketAddress sourceAddress() {
        return remoteAddress == null ? null : new InetSocketAddress(remoteAddress, remotePort);
    }

    /**
     * A message for this call: a repeated request is answered again from the transactions, and a
     * copy of the message received last is a retransmission (a final response gets its ACK again);
     * a REQ/Resp condition at the call's position may take it; otherwise it has to be the incoming
     * message the call waits at (or follow optional ones), else it is counted as unexpected at
     * that entry, the timers of the entry waited at still running.
     */
    public synchronized void onMessage(SipPacket packet) {
        if (ended.get()) {
            return;
        }
        String text = packet.text;
        boolean response = isResponse(text);
        tracker.callFlow.addMessage(MessageKind.RECEIVED, remoteName(), localName(), text);
        tracker.onMessage(text);
        SipSdpChecker.check(this, text, false);
        if (!response) {
            String answered = (String) transactions.get(String.valueOf(SipHeaders.getHeaderValueTrimmed(text, "CSeq", "")));
            if (answered != null) {
                tracker.callFlow.addRetransmission(onWire(sourceAddress(), answered), localName(), remoteName(), 1, 1);
                return;
            }
        }
        if (text.equals(lastMessage) || text.equals(receivedMessage)) {
            String ack = (String) transactions.get(text);
            if (ack != null) {
                tracker.callFlow.addRetransmission(onWire(sourceAddress(), ack), localName(), remoteName(), 1, 1);
            }
            return;
        }
        String key = messageKey(text);
        int count = EntryRegistry.countEntries();
        int index = entryIndex;
        int start = entryIndex;
        receivedMessage = text;
        while (index < count && entryAt(index) instanceof ConditionStatement) {
            entryIndex = index;
            if (entryAt(index).canRun(this)) {
                return;
            }
            index++;
        }
        entryIndex = start;
        while (index < count) {
            ScenarioEntry entry = entryAt(index);
            if (entry instanceof SipMessage && entry.direction == MessageDirection.IN) {
                if (key.equals(messageKey(((SipMessage) entry).wire.toString()))) {
                    accept(entry, index, text, response);
                    return;
                }
                if (entry.isOptional()) {
                    index++;
                    continue;
                }
            }
            break;
        }
        ScenarioEntry expected = entryAt(Math.min(entryIndex, count - 1));
        if (expected != null) {
            expected.recordAttempt();
            expected.occurrences.merge(key, 1, (a, b) -> (Integer) a + (Integer) b);
            callHost.markChanged(expected);
        }
        SipLogger.logFine("Call " + callId + ": unexpected " + key + " at scenario entry " + entryIndex);
    }

    private void accept(ScenarioEntry entry, int index, String text, boolean response) {
        take(text);
        if (response) {
            // The first answer to the request sent last gives the run's response time sample
            long previous = responseTime;
            responseTime = System.currentTimeMillis();
            if (requestTime > 0 && previous < requestTime) {
                CallStats.addSample(responseTime - requestTime);
            }
            // The table counts the last status of each call still going on
            CallDatabase calls = callHost.getCallTable();
            calls.releaseCode(lastStatus);
            try {
                lastStatus = Integer.parseInt(messageKey(text));
            } catch (NumberFormatException e) {
                lastStatus = 0;
            }
            calls.countCode(lastStatus);
        }
        awaitingDialog = false;
        readSdp(text);
        entry.recordExecution();
        callHost.markChanged(entry);
        entryIndex = index;
        executedIndex = entryIndex;
        advance();
    }

    // The other side's media address, port, speech and telephone-event payloads, from the SDP of a message received
    private void readSdp(String text) {
        int body = text.indexOf("\r\n\r\n");
        if (body < 0) {
            return;
        }
        String sdp = text.substring(body + 4);
        Matcher port = SDP_PORT.matcher(sdp);
        Matcher address = SDP_ADDRESS.matcher(sdp);
        if (!port.find() || !address.find()) {
            return;
        }
        try {
            InetAddress media = InetAddress.getByName(address.group(1));
            int mediaRemotePort = Integer.parseInt(port.group(1));
            if (rtpClient == null) {
                rtpClient = new SrtpSession(media, mediaRemotePort);
            } else {
                rtpClient.remoteAddress = media;
                rtpClient.remotePort = mediaRemotePort;
            }
            rtpClient.localPort = mediaPort();
            // Speech goes in the first of the other side's audio formats that can be encoded, else in its first
            Matcher speech = SPEECH_FORMAT.matcher(port.group(2));
            if (speech.find()) {
                rtpClient.payloadType = Integer.parseInt(speech.group(1));
            } else if (!port.group(2).isEmpty()) {
                rtpClient.payloadType = Integer.parseInt(port.group(2).trim().split(" ")[0]);
            }
        } catch (IOException | NumberFormatException e) {
            SipLogger.logWarning("Call " + callId + ": the SDP media address " + address.group(1) + " cannot be used: " + e.getMessage());
            return;
        }
        Matcher event = TELEPHONE_EVENT.matcher(sdp);
        remoteOffersTelephoneEvent = event.find();
        if (remoteOffersTelephoneEvent) {
            telephoneEventPayload = Integer.parseInt(event.group(1));
            tracker.buffer.setDtmfPayloadType(telephoneEventPayload);
        }
        remoteSdp = new SdpManager().parseSession(sdp.getBytes(StandardCharsets.UTF_8));
        startMedia();
    }

    // Once the SDP of both sides is known: SRTP from their a=crypto lines, and the video receiver
    // and video stream on the call's video port when the other side offers H.264
    private void startMedia() {
        if (localSdp == null || remoteSdp == null) {
            return;
        }
        if (rtpClient != null) {
            rtpClient.configure(localSdp, remoteSdp);
        }
        if (videoReceiver == null && localVideoPort > 0) {
            videoReceiver = VideoReceiver.forCall(callId, remoteSdp, callHost.getReceiverSlot(), localVideoPort);
        }
        for (MediaDescription2 media : remoteSdp.mediaDescriptions) {
            int h264 = media.formats.indexOf(new RtpMap("H264"));
            if (videoClient == null && localVideoPort > 0 && "video".equals(media.type) && media.port != 0 && h264 >= 0) {
                videoClient = new SrtpSession(media.connection, media.port);
                videoClient.localPort = localVideoPort;
                videoClient.payloadType = media.formats.get(h264).payloadType;
            }
        }
    }

    // ===== Timers (CallMaintainer)

    /**
     * Sends the ;retrans message again when due (T1 doubling, up to T2 except for INVITE) and
     * fails the call when no answer came within 64*T1.
     */
    synchronized void checkTimers(long now) {
        if (ended.get()) {
            return;
        }
        long t1 = Settings.getInstance().sipTimerT1Ms;
        if (retransmitText != null && now >= retransmitNext) {
            if (now - retransmitStart >= 64 * t1) {
                stop(StopReason.TIMED_OUT, "no answer to the message sent " + retransmitNumber + " times again within " + 64 * t1 + " ms");
                return;
            }
            retransmitNumber++;
            retransmitInterval = retransmitInvite ? retransmitInterval * 2 : Math.min(retransmitInterval * 2, Settings.getInstance().sipTimerT2Ms);
            retransmitNext = now + retransmitInterval;
            tracker.callFlow.addRetransmission(onWire(sourceAddress(), retransmitText), localName(), remoteName(), retransmitNumber, 0);
        } else if (retransmitText == null && awaitingAnswerSince > 0 && now - awaitingAnswerSince >= 64 * t1
                && entryIndex < EntryRegistry.countEntries() && entryAt(entryIndex).direction == MessageDirection.IN) {
            stop(StopReason.TIMED_OUT, "no answer within " + 64 * t1 + " ms");
        }
    }

    // ===== End

    // Past the last entry: the call is done
    private void finish() {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        SipLogger.logFine("Call " + callId + " completed the scenario");
        releaseMedia();
        callHost.getCallTable().endCall(this);
        callHost.checkAllCallsDone();
    }

    /** Ends the call before the end of its scenario: it counts as failed (or stopped, at the end of a run). */
    public void stop(StopReason reason, String text) {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        String status = reason + ": " + text;
        SipLogger.logWarning("Call " + callId + " " + status);
        if (reason == StopReason.TIMED_OUT && entryIndex < EntryRegistry.countEntries()) {
            ScenarioEntry entry = entryAt(entryIndex);
            entry.recordAttempt();
            entry.occurrences.merge("timeout", 1, (a, b) -> (Integer) a + (Integer) b);
            callHost.markChanged(entry);
        }
        tracker.callFlow.setFinalStatus(status, localName());
        CallStats.recordCause(reason, lastStatus);
        CallStats.incrementFailed();
        CallStats.recordFailure(tracker);
        CallFlowRegistry.record(tracker.callFlow);
        releaseMedia();
        callHost.getCallTable().remove(callId);
        if (reason != StopReason.STOPPED) {
            callHost.checkAllCallsDone();
        }
    }

    // Gives back the media ports, takes the call's stream off the RTP senders and stops its video
    private void releaseMedia() {
        callHost.getCallTable().releaseCode(lastStatus);
        if (rtpClient != null) {
            callHost.forgetCallKey(rtpClient);
        }
        if (videoClient != null) {
            callHost.forgetCallKey(videoClient);
        }
        if (localMediaPort > 0) {
            callHost.getReceiverSlot().releaseMediaPort(localMediaPort);
        }
        if (videoReceiver != null) {
            videoReceiver.stop();
        }
        if (localVideoPort > 0) {
            callHost.getReceiverSlot().releaseMediaPort(localVideoPort);
        }
    }

    boolean isEnded() {
        return ended.get();
    }
}
