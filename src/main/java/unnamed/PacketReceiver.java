/*
 * Takes the SIP messages the run's transport receives (it sets itself as the transport's listener)
 * and hands each one to its call on one of the SIP threads; the messages of one Call-ID always go
 * to the same thread, in the order they came. A message with a new Call-ID is given to a call
 * waiting for the dialog the other side opens, is answered again from an ended call's
 * transactions, or, in server mode, starts a new call.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketReceiver extends Thread {

    /** One queue per SIP thread. */
    public final Queue[] queues;

    private final CallHost host;
    private final Thread[] workers;
    private volatile boolean stopRequested;
    private volatile int maxQueueLength;

    public PacketReceiver(CallHost host) {
        super("PacketReceiver");
        this.host = host;
        setDaemon(true);
        int threads = Settings.getInstance().sipThreads;
        if (threads <= 0) {
            threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 4));
        }
        queues = new Queue[threads];
        workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            queues[i] = new LinkedBlockingQueue();
        }
        host.getReceiverSlot().listener = this;
    }

    /** Called by the transport for every SIP message received. */
    public void onPacket(SipPacket packet) {
        String callId = SipHeaders.extractCallIdHost(packet.text);
        Queue queue = queues[callId == null ? 0 : Math.floorMod(callId.hashCode(), queues.length)];
        queue.add(packet);
        if (queue.size() > maxQueueLength) {
            maxQueueLength = queue.size();
        }
    }

    public int getQueuedCount() {
        int count = 0;
        for (Queue queue : queues) {
            count += queue.size();
        }
        return count;
    }

    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
        for (Thread worker : workers) {
            if (worker != null) {
                worker.interrupt();
            }
        }
    }

    @Override
    public void run() {
        for (int i = 1; i < queues.length; i++) {
            final LinkedBlockingQueue queue = (LinkedBlockingQueue) queues[i];
            workers[i] = new Thread("PacketReceiver-" + i) {
                @Override
                public void run() {
                    work(queue);
                }
            };
            workers[i].setDaemon(true);
            workers[i].start();
        }
        work((LinkedBlockingQueue) queues[0]);
    }

    private void work(LinkedBlockingQueue queue) {
        while (!stopRequested) {
            SipPacket packet;
            try {
                packet = (SipPacket) queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                continue;
            }
            if (packet != null) {
                try {
                    dispatch(packet);
                } catch (RuntimeException e) {
                    SipLogger.logErrorWithCause("A received message could not be handled", e);
                }
            }
        }
    }

    private void dispatch(SipPacket packet) {
        CallDatabase calls = host.getCallTable();
        String callId = SipHeaders.extractCallIdHost(packet.text);
        CallSession call = calls.findById(callId);
        // Without the Call-ID check every message goes to the one call that runs
        if (call == null && !calls.dialogMode && !calls.isEmpty()) {
            call = (CallSession) calls.values().iterator().next();
        }
        if (call != null) {
            call.onMessage(packet);
            return;
        }
        if (callId == null) {
            SipLogger.logWarning("A message without a Call-ID from " + packet.remoteAddress + ":" + packet.remotePort + " is dropped");
            return;
        }
        boolean request = !CallSession.isResponse(packet.text);
        InetSocketAddress source = new InetSocketAddress(packet.remoteAddress, packet.remotePort);
        // A request repeated after its call ended is answered as before
        SipTransactionCache answered = calls.findRecent(callId, source);
        if (answered != null) {
            String response = request ? answered.get(String.valueOf(SipHeaders.getHeaderValueTrimmed(packet.text, "CSeq", ""))) : null;
            if (response != null) {
                host.getReceiverSlot().handlePacket(CallSession.outgoing(host.getReceiverSlot(), source, response));
            }
            return;
        }
        String key = CallSession.messageKey(packet.text);
        int count = EntryRegistry.countEntries();
        // A dialog the other side opens after cmd_NewDialog goes to the call waiting for it
        for (int i = 1; request && i < count; i++) {
            ScenarioEntry entry = CallSession.entryAt(i);
            if (CallSession.entryAt(i - 1).kind == ScenarioEntryKind.NEW_DIALOG && entry instanceof SipMessage
                    && entry.direction == MessageDirection.IN && key.equals(CallSession.messageKey(((SipMessage) entry).wire.toString()))
                    && (call = calls.continueDialog(i, packet)) != null) {
                call.onMessage(packet);
                return;
            }
        }
        ScenarioEntry first = CallSession.entryAt(0);
        if (request && !Settings.getInstance().clientMode && first instanceof SipMessage && first.direction == MessageDirection.IN
                && key.equals(CallSession.messageKey(((SipMessage) first).wire.toString())) && !calls.isLimitReached()) {
            call = new CallSession(host);
            call.callId = callId;
            call.remoteAddress = packet.remoteAddress;
            call.remotePort = packet.remotePort;
            call.alwaysCounted = true;
            calls.addCall(call, callId, true);
            call.onMessage(packet);
            return;
        }
        if (first != null) {
            first.recordAttempt();
            first.occurrences.merge(key, 1, (a, b) -> (Integer) a + (Integer) b);
            host.markChanged(first);
        }
        SipLogger.logFine("A " + key + " of no call (Call-ID " + callId + ") is dropped");
    }
}
