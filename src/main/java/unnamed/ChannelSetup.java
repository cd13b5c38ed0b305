/*
 * Applies the SIP DSCP marking to socket channels as they are prepared, in prepare and in the
 * wrapChannel inherited from DefaultWebSocketServerFactory. Neither wraps or replaces the channel,
 * so callers get back the same object they passed in.
 */
package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.java_websocket.server.DefaultWebSocketServerFactory;

/** Prepares new SIP socket channels. */
final class ChannelSetup extends DefaultWebSocketServerFactory {
    /**
     * The network this class works for.
     */
    private NetworkCore network;

    /**
     * The setup of new channels.
     *
     * @param setupNetwork the network this setup works for.
     */
    ChannelSetup(final NetworkCore setupNetwork) {
        this.network = setupNetwork;
    }

    /**
     * Prepares a new channel.
     *
     * @param newChannel the channel to check.
     * @return the resulting channel.
     */
    public final SocketChannel prepare(final SocketChannel newChannel) {
        SocketChannel channel = newChannel;
        /*
         * Only the socket is marked, the same channel is returned
         */
        DscpMarker.applySipDscp(channel);
        return channel;
    }

    /**
     * Prepares a new channel.
     *
     * @param newChannel the channel to set up.
     * @param localKey   the key the local channel is set up for.
     * @return the resulting channel.
     */
    @Override
    public final SocketChannel wrapChannel(final SocketChannel newChannel,
            final SelectionKey localKey) {
        SocketChannel channel = newChannel;
        // The selection key is not consulted here. The marking is the same as in the one-argument
        // variant, and the plain SocketChannel is returned.
        DscpMarker.applySipDscp(channel);
        return channel;
    }

}
