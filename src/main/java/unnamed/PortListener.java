/*
 * Callbacks that receive an accepted channel, or the failure, for each listening port.
 */
package unnamed;

import java.nio.channels.SocketChannel;

public interface PortListener {

    void onAccepted(ListenPort port, SocketChannel channel);

    void onAcceptFailed(ListenPort port, Exception e);
}
