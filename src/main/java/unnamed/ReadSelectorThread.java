/*
 * Runs a selector loop for a NetworkCore. Each pass first applies, under the lock of the shared
 * pendingChanges list, the registrations and interest changes that other threads queued. It then
 * blocks in select and hands every valid readable key to the network's handleKey. Other threads
 * must queue their changes and wake the selector instead of registering directly, so that every
 * selector update happens on this thread. The loop ends once the network is marked closed or its
 * selector is closed.
 */
package unnamed;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.List;

final class ReadSelectorThread extends Thread {
    /**
     * The network this thread works for.
     */
    private NetworkCore network;

    /**
     * Creates the read thread of the given network.
     *
     * @param c the network this class works for.
     */
    ReadSelectorThread(final NetworkCore c) {
        this.network = c;
    }

    /**
     * Runs the thread.
     */
    @Override
    public final void run() {
        NetworkCore instance = this.network;
        instance.socketThread.setName("SocketThread");
        // This check runs before every pass, so a close that sets closed or closes the selector
        // takes effect as soon as select returns.
        while (!this.network.closed && this.network.selector.isOpen()) {
            try {
                /*
                 * Process any pending changes
                 */
                synchronized (this.network.pendingChanges) {
                for (ChannelEntry event
                        : (List<ChannelEntry>) this.network.pendingChanges) {
                    try {
                        switch (event.type) {
                        // Type 1 registers the channel with the interest set carried in
                        // interestOps and attaches the entry's data to the new key, so that data
                        // travels with the key.
                        case 1:
                            // register the channel
                            SelectionKey later =
                                    event.channel.register(
                                    this.network.selector,
                                    event.interestOps);
                            SipLogger.logFine("Added channel");
                            later.attach(event.data);
                            break;
                        
                        // Type 2 only changes the interest set of a channel that is already
                        // registered; entries of any other type are skipped.
                        case 2:
                            // change the interest ops of the channel
                            SelectionKey key =
                                    event.channel.keyFor(
                                    this.network.selector);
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
                // The list is cleared inside the same lock, so a change queued by another thread
                // while this loop runs waits for the lock and is not lost.
                this.network.pendingChanges.clear();
                }
                /*
                 * Wait for an event
                 */
                try {
                    // Blocks until a key is ready or wakeup is called; threads that queue changes
                    // call wakeup so those changes are applied on the next pass.
                    this.network.selector.select();
                    /*
                     * Process the selected keys
                     */
                    Iterator<SelectionKey> keys =
                            this.network.selector.selectedKeys().iterator();
                    // Dispatch stops while no listener is set, and any keys not yet taken stay in
                    // the selected-key set.
                    while (keys.hasNext()
                            && ((SipTransport) this.network).listener != null) {
                        SelectionKey key = keys.next();
                        // The selector never removes keys from its selected set by itself, so a
                        // key left there would be reported again after the next select.
                        keys.remove();
                        if (!key.isValid()) {
                            continue;
                        }
                        /*
                         * Handle any event
                         */
                        if (key.isReadable()) {
                            this.network.handleKey(key);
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
                // Any other failure is logged and the loop goes on, so a single bad event does not
                // end the thread.
                SipLogger.logException(exception);
            }
        }
    }
}
