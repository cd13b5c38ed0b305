/*
 * The network thread of WebSocketNetwork. It applies queued channel changes, waits on the shared
 * selector and passes readable keys to readChannel. It runs until close sets stopping or the
 * selector closes. An exception in a round is logged and the loop carries on.
 */
package unnamed;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.List;

final class SocketThread extends Thread {
    private WebSocketNetwork network;

    SocketThread(WebSocketNetwork networkInstance) {
        this.network = networkInstance;
    }

    @Override
    public final void run() {
        // Names itself through the network's field, which therefore must be assigned before start.
        network.networkThread.setName("SocketThread");

        while ((network.stopping == false) && (network.selector.isOpen() == true)) {
            try {
                synchronized (network.pendingChanges) {
                    for (ChannelEntry change : (List<ChannelEntry>) network.pendingChanges) {
                        try {
                            // 1 = Channel registrieren, 2 = Interessen aendern
                            switch (change.type) {
                            // Type 1 registers with interestOps as the interest set and attaches
                            // data afterwards. Type 2 only changes the interest set of a channel
                            // that is already registered.
                            case 1:
                                SelectionKey key;

                                // Registriere den Channel beim Selector
                                key = change.channel.register(network.selector, change.interestOps);
                                SipLogger.logFine("Added channel");

                                // Attachment setzen
                                key.attach(change.data);
                                break;
                            case 2:
                                // keyFor returns null for a channel never registered on this
                                // selector; the NullPointerException catch then drops the change.
                                change.channel.keyFor(network.selector).interestOps(change.interestOps);
                                break;
                            }
                        } catch (ClosedChannelException | CancelledKeyException | NullPointerException e) {
                            // The channel was closed in the meantime
                            SipLogger.logFine("Dropped a pending channel change for a closed channel: " + e);
                        }
                    }

                    // Cleared under the same lock the producers hold, so no change queued during
                    // the loop is lost.
                    network.pendingChanges.clear();
                }
                try {
                    network.selector.select();

                    // Iterate over the set of keys for which events are available
                    Iterator selectedKeys = network.selector.selectedKeys().iterator();

                    // Keys are handled only while a listener is set. When it is null the loop
                    // stops, and the remaining keys stay in the selected set.
                    while (selectedKeys.hasNext() == true && ((SipTransport) network).listener != null) {
                        SelectionKey key = (SelectionKey) selectedKeys.next();

                        selectedKeys.remove();

                        if (key.isValid() == true) {
                            if (key.isReadable() == true) {
                                // Runs on this thread and takes the transport's monitor inside
                                // readChannel.
                                network.readChannel(key);
                            }
                        }
                    }
                } catch (ClosedSelectorException e) {
                    SipLogger.logFine("The selector is closed, the network thread ends");
                }
            } catch (Exception e) {
                // Any other Exception in a round is logged, and the loop starts its next round.
                SipLogger.logException(e);
            }

        }
    }
}
