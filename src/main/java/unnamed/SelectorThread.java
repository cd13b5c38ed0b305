/*
 * Drives the SocketManager's selector on one thread. Each pass applies the registrations and
 * interest changes queued in pendingChanges, blocks in select, then passes each valid selected key
 * to finishConnect, acceptConnection, readFrom or writePending according to its ready state. An
 * IOException from one key goes to handleIoError, which counts media failures in readErrors, and a
 * successful read clears that key's count. Any other exception is logged, and the loop runs until
 * the manager is closed or its selector closes.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.List;

/**
 * This serves all SIP channels of the manager.
 *
 */
final class SelectorThread extends Thread {
    /**
     * The manager this class works for.
     */
    private SocketManager manager;

    /**
     * Creates a new receiver for the given manager.
     *
     * @param nmanager the manager to work for.
     */
    SelectorThread(final SocketManager nmanager) {
        this.manager = nmanager;
    }

    /**
     * Runs the thread.
     */
    @Override
    public final void run() {
        this.manager.selectorThread.setName("SocketThread");
        // Priority 10 is the highest Java thread priority, so SIP handling is favoured over other
        // threads.
        this.manager.selectorThread.setPriority(10);
        while (!this.manager.closed && this.manager.selector.isOpen()) {
            try {
                /*
                 * Process any pending changes
                 */
                synchronized (this.manager.pendingChanges) {
                for (ChannelEntry event
                        : (List<ChannelEntry>) manager.pendingChanges) {
                    try {
                        switch (event.type) {
                        // Registers the channel with the interest set carried in interestOps and
                        // attaches the entry's data, such as the TransactionMessage that
                        // handleIoError later reads back.
                        case 1:
                            // register the channel
                            SelectionKey later =
                                    event.channel.register(this.manager.selector,
                                            event.interestOps);
                            SipLogger.logFine("Added channel");
                            later.attach(event.data);
                            break;

                        // Changes the interest set of a registered channel, as handlePacket queues
                        // to request OP_WRITE; entries of any other type are skipped.
                        case 2:
                            // change the interest ops of the channel
                            SelectionKey key =
                                event.channel.keyFor(this.manager.selector);
                            key.interestOps(event.interestOps);
                            break;
                        }
                    } catch (ClosedChannelException
                            | CancelledKeyException
                            | NullPointerException exception) {
                        /*
                         * The channel was closed between queueing the change
                         * and processing it; keyFor(selector) then returns
                         * null.
                         */
                        SipLogger.logFine("Dropped a pending channel change "
                                + "for a closed channel: " + exception);
                    }
                }
                // The list is cleared while the lock is still held, so changes queued meanwhile
                // wait and are not lost.
                this.manager.pendingChanges.clear();
                }
                /*
                 * Wait for an event
                 */
                try {
                    this.manager.selector.select();
                    /*
                     * Process the selected keys
                     */
                    Iterator<SelectionKey> keys =
                            this.manager.selector.selectedKeys().iterator();
                    // Dispatch stops while the manager has no listener, since readFrom hands
                    // packets to it; the keys not yet taken stay selected.
                    while (keys.hasNext() && manager.listener != null) {
                       SelectionKey key = keys.next();
                       keys.remove();
                       if (!key.isValid()) {
                           continue;
                       }
                       /*
                        * Handle any event
                        */
                       try {
                           // Only one ready operation is handled per key and pass. For example, a
                           // key that is both readable and writable is only read now; if it is
                           // still writable, the next select reports it again.
                           if (key.isConnectable()) {
                               manager.finishConnect(key);
                           } else if (key.isAcceptable()) {
                               manager.acceptConnection(key);
                           } else if (key.isReadable()) {
                               manager.readFrom(key);
                               // A successful read resets the key's count of failures in a row;
                               // the isEmpty check skips the removal when no media channel has
                               // failed.
                               if (!this.manager.readErrors.isEmpty()) {
                                   this.manager.readErrors.remove(key);
                               }
                           } else if (key.isWritable()) {
                               manager.writePending(key);
                           }
                       } catch (IOException exception) {
                           /*
                            * A failing socket must not end this thread; the
                            * errors of media channels are counted per key.
                            */
                           SocketManager.handleIoError(key, exception, this.manager.readErrors);
                       }
                   }
                } catch (ClosedSelectorException exp) {
                    /*
                     * The selector was closed by close(); the network thread
                     * ends
                     */
                    SipLogger.logFine(
                            "The selector is closed, the network thread ends");
                }
            } catch (Exception exception) {
                SipLogger.logException(exception);
            }
        }
    }
}
