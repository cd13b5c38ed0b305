/*
 * Wraps each accepted plain socket of the TLS server in an SSLSocketChannel2 driven by a server-mode
 * SSLEngine from the shared context. DSCP marking is applied to the plain channel first, and one
 * cipher suite is removed from those the engine enables. With client authentication turned on, the
 * engine demands a client certificate and allows TLSv1.2 only.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

final class SslChannelSetup extends DefaultSSLWebSocketServerFactory {
    private NetworkCore endpoint;

    SslChannelSetup(NetworkCore endpoint, SSLContext context) {
        super(context);
        this.endpoint = endpoint;
    }

    // Neue Verbindungen werden hier in einen SSL-Kanal verpackt, wenn
    // der Server per TLS betrieben wird
    @Override
    public final ByteChannel wrapChannel(SocketChannel plain, SelectionKey key) throws IOException {
        DscpMarker.applySipDscp(plain);
        SSLEngine engine = this.sslcontext.createSSLEngine();

        // Diese Cipher Suite wird nicht angeboten
        List<String> cipherSuites = new ArrayList<>(Arrays.asList(engine.getEnabledCipherSuites()));
        // Removing from the list does nothing when the suite is not enabled.
        cipherSuites.remove("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        engine.setEnabledCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));

        // Serverseitiger Handshake
        engine.setUseClientMode(false);

        if (Settings.getInstance().mutualTlsRequired == true) {
            SipLogger.logWarning("Remote clients will be asked to provide credentials");
            engine.setNeedClientAuth(true);
            engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        }

        // The base class's executor and the selection key are handed on to the new channel.
        return new SSLSocketChannel2(plain, engine, this.exec, key);
    }

}
