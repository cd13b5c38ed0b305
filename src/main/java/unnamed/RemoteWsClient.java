/*
 * A WebSocket client for one server connection. It turns each text message into a SipPacket for
 * the owner's listener, and turns closes and errors into user-facing reports through the owner.
 * The abandoned flag, set by WebSocketNetwork on a connect attempt that timed out, and the owner's
 * closedByUs flag keep an intended or discarded disconnect from being reported to the user.
 */
package unnamed;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public final class RemoteWsClient extends WebSocketClient {
    private InetSocketAddress address;
    private WebSocketNetwork owner;

    // Nach einem verworfenen Verbindungsversuch werden Abbruch und Fehler
    // nicht mehr gemeldet
    volatile boolean abandoned;

    public RemoteWsClient(WebSocketNetwork owner, InetSocketAddress address, URI serverUri, Draft draft) {

        super(serverUri, draft);
        this.address = address;
        this.owner = owner;
    }

    @Override
    public final void onOpen(ServerHandshake handshakedata) {
        SipLogger.logFine("WS Connected " + super.uri.toString());
    }

    @Override
    public final void onMessage(String message) {
        SipLogger.logFine("got WS Message " + super.uri.toString());
        // Synchronized on the client so messages reach the listener one at a time. A null listener
        // means no run is processing, and the message is dropped.
        synchronized (this) {
            if (((SipTransport) owner).listener == null) {
                SipLogger.logFine("Message is going to was cause processor is null");
                return;
            }

            // The sender address is taken from the connection, not from the server URI.
            InetSocketAddress remote = getRemoteSocketAddress();
            SipPacket received = new SipPacket(remote,
                                               message.getBytes(StandardCharsets.UTF_8));

            ((SipTransport) owner).listener.onPacket(received);

            // Logged only after the listener has accepted the packet.
            owner.logReceived(received);
        }
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        String disconnect = "code " + code + (reason != null && !reason.isEmpty() ? ": " + reason : "");
        SipLogger.logInfo("WebSocket connection to " + super.uri.toString() + " closed"
                + (remote ? " by the server" : "") + ", " + disconnect);

        // Einen mit owner.close() bewusst getrennten Client darf niemand
        // als Fehler sehen, ebenso wenig eine kurz nach dem Start
        // verworfene Verbindung zu einem nicht erreichbaren Server
        if (code == -1 || owner.closedByUs || abandoned)
            return;

        // Any other close tells the user that sending stops until a new run is started.
        owner.reportError("The WebSocket connection to " + super.uri.toString() + " was closed"
                + (remote ? " by the server" : "") + " (" + disconnect + ")." + System.lineSeparator()
                + "No more messages can be sent until the run is started again.");
    }

    @Override
    public final void onError(Exception ex) {
        SipLogger.logWarning("WebSocket connection to " + super.uri.toString() + " failed: " + ex, ex);

        // The warning above is always logged; only the user report is skipped for an abandoned
        // attempt.
        if (abandoned)
            return;

        owner.reportError("WebSocket connection to " + super.uri.toString() + " failed: "
                + describeFailure(ex));
    }

    // Fehlertext mit einem Hinweis auf die wahrscheinliche Ursache
    static String describeFailure(Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        Throwable cause = error;

        // Walks the whole cause chain. At each level the certificate text is checked before the
        // ConnectException type, and the first match adds its hint. Example: an outer exception
        // whose cause has a message with "PKIX" returns the outer message plus the certificate
        // hint. With no match, the outer message alone is returned.
        while (cause != null) {
            // String.valueOf turns a null message into "null", which matches neither text.
            String detail = String.valueOf(cause.getMessage());
            if (detail.contains("PKIX") || detail.contains("certification path")) {
                return message + System.lineSeparator()
                        + "The server's certificate is not trusted: add it on the TLS tab "
                        + "(Remote server's certificate to trust).";
            }
            if (cause instanceof ConnectException)
                return message + System.lineSeparator() + "Is the server listening on this address and port?";
            cause = cause.getCause();
        }
        return message;
    }
}
