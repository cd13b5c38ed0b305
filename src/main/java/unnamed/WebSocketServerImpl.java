/*
 * A WebSocket server that feeds every text message from a client into the owner's SIP listener as
 * a SipPacket, after the owner has dispatched it for that connection. Opened connections are
 * registered and closed ones forgotten through the owner. Errors are logged, and a dialog is shown
 * only for failures of the server itself.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class WebSocketServerImpl extends WebSocketServer {
    private NetworkCore owner;

    @Override
    public final void onClose(WebSocket connection, int code, String reason, boolean remote) {
        // The owner drops the connection whichever side closed it.
        owner.forgetConnection(connection);

        SipLogger.logInfo("WebSocket connection from " + getRemoteSocketAddress(connection)
                + " closed" + (remote ? " by the client" : "") + ", code " + code
                + (reason != null && !reason.isEmpty() ? ": " + reason : ""));
    }

    @Override
    public final void onError(WebSocket connection, Exception error) {
        // A failure tied to one client connection is only logged, with no dialog.
        if (connection != null) {
            SipLogger.logWarning("WebSocket connection from " + getRemoteSocketAddress(connection)
                    + " failed: " + error, error);
            return;
        }

        // Ohne Verbindung liegt ein Fehler des Servers selbst vor
        SipLogger.logWarning("WebSocket server on " + getAddress() + " failed: " + error, error);
        // Shown under the fixed key "ws-server", the same for every server failure, with the cause
        // hint from describeFailure.
        ErrorDialogs.showErrorOnce("ws-server", "The WebSocket server on " + getAddress()
                + " failed: " + RemoteWsClient.describeFailure((Throwable) error), "WebSocket server");
    }

    @Override
    public final void onMessage(WebSocket connection, String message) {
        // Serialized on the server instance, so each message is dispatched, passed to the listener
        // and logged before the next one starts.
        synchronized (this) {
            if (((SipTransport) owner).listener == null) {
                SipLogger.logFine("A WebSocket message is dropped, no run is processing messages");
                return;
            }

            InetSocketAddress remote = getRemoteSocketAddress(connection);
            // The owner sees the message together with its connection before the listener gets the
            // packet.
            owner.dispatch(message, connection);

            SipPacket received = new SipPacket(remote, message.getBytes(StandardCharsets.UTF_8));
            ((SipTransport) owner).listener.onPacket(received);

            owner.logReceived(received);
        }
    }

    @Override
    public final void onOpen(WebSocket connection, ClientHandshake handshake) {
        SipLogger.logFine("Getting connection");
        owner.registerConnection(connection);
    }

    @Override
    public final void onStart() {
        SipLogger.logFine("On start");
    }

    public WebSocketServerImpl(NetworkCore owner, InetSocketAddress localSocket, List draftManager) {
        super(localSocket, draftManager);
        this.owner = owner;
        // Address reuse lets a restarted server bind the same port while an earlier socket is
        // still in TIME_WAIT.
        super.setReuseAddr(true);
    }
}
