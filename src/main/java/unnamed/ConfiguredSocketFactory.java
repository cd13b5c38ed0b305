/*
 * Wraps another SocketFactory so that every socket it hands out is first marked with the SIP DSCP
 * value by DscpMarker. All four address-taking overloads route through the no-argument
 * createSocket, so the marking always happens before any bind or connect. They then bind and
 * connect the socket themselves instead of calling the delegate's overloads.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

final class ConfiguredSocketFactory extends SocketFactory {
    private SocketFactory delegate;

    ConfiguredSocketFactory(SocketFactory factory) {
        delegate = factory;
    }

    @Override
    public final Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();

        // Marking happens here, before any overload connects, so it is applied to a socket that
        // has not sent anything yet.
        DscpMarker.applySipDscpToSocket(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = createSocket();

        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing more can be done with a socket that fails to close.
        }
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = createSocket();

        try {
            socket.connect(new InetSocketAddress(address, port));
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = createSocket();

        // Bind must come before connect, because Socket.bind throws on a socket that is already
        // bound or connected; a local port of 0 lets the system pick a free one.
        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = createSocket();

        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(address, port));
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }
}
