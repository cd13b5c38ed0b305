/*
 * Callbacks that tell whether an outgoing connection was established.
 */
package unnamed;

import java.nio.channels.SocketChannel;

public interface ConnectListener
{
    void onConnected(SocketChannel socketChannel);

    void onConnectFailed(OutgoingConnection outgoingConnection, Exception e);
}
