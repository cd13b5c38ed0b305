package unnamed;

/**
 * Defines the kinds of sockets.
 *
 */
public enum SocketKind {
    /**
     * A media (RTP) socket.
     */
    RTP,
    /**
     * A SIP socket.
     */
    SIP
}
