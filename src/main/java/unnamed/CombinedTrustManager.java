/*
 * Wraps two platform trust managers into one X509ExtendedTrustManager. Every check first asks the
 * manager built from the added certificates, and asks the default manager only when the first
 * rejects the chain or is absent. After that, server checks compare the leaf certificate with the
 * names from expectedNames. Those names start from the peer host found on the socket or engine;
 * for an IP peer equal to the configured remote address, the configured host name read from
 * Settings is added. getProxyHostname gives callers the same stripping of leading "_" labels. The
 * class keeps no mutable state of its own.
 */
package unnamed;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

// Trusts a certificate chain accepted either by the certificates added in the TLS settings or,
// failing that, by the default trust store.
//
// A chain accepted only by the default trust store must, when 'Verify server name' is on, also
// be issued for the server reached. A match is looked for in the names the certificate carries:
// its subject alternative names (DNS names with their wildcards, IP addresses and sip: URIs) or,
// for a host name and a certificate with no DNS name, its common name.
@SuppressWarnings("unchecked")
public final class CombinedTrustManager extends X509ExtendedTrustManager
{
    /**
     * Built only when the key store of added certificates has at least one entry. While it is
     * null, checkAgainstCa answers false at once and every decision falls to defaultTrust.
     */
    private final X509TrustManager pinnedTrust;   // certificates added in the TLS settings; null if none
    private final X509TrustManager defaultTrust;  // default trust store

    public CombinedTrustManager(KeyStore pinned, KeyStore defaults) throws KeyStoreException, NoSuchAlgorithmException
    {
        pinnedTrust = pinned != null && pinned.size() > 0 ? trustManagerOf(pinned) : null;
        // Always built, so defaultTrust is never null. A null defaults key store makes the factory
        // load the platform's default trust anchors.
        defaultTrust = trustManagerOf(defaults);
    }

    /**
     * Returns the first X509TrustManager that the platform's default algorithm yields for the key
     * store. If the factory offers none, the IllegalStateException ends the constructor.
     */
    private static X509TrustManager trustManagerOf(KeyStore trust) throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        TrustManager[] managers = factory.getTrustManagers();
        for (TrustManager manager : managers)
        {
            if (manager instanceof X509TrustManager x)
            {
                return x;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Client chains get no name check. A chain the added certificates reject must pass the
        // default store, and its CertificateException propagates to the caller.
        if (!checkAgainstCa(chain, authType, false))
        {
            defaultTrust.checkClientTrusted(chain, authType);
        }

    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        // The socket and engine overloads ignore the connection, so a client is judged the same
        // way however it connects.
        checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // With no connection to learn the peer from, peerHost is null, so a chain accepted by the
        // default store passes without any name check.
        verifyServer(chain, authType, null);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        String peerHost = null;
        if (socket instanceof SSLSocket)
        {
            // The handshake session is the one being negotiated while this check runs. Its peer
            // host is the name or address the socket was opened with, and it may be null.
            SSLSession handshake = ((SSLSocket) socket).getHandshakeSession();
            if (handshake != null)
            {
                peerHost = handshake.getPeerHost();
            }
        }
        // Falls back to the textual remote IP address, which expectedNames can map to the
        // configured host name.
        if (peerHost == null && socket != null && socket.getInetAddress() != null)
        {
            peerHost = socket.getInetAddress().getHostAddress();
        }
        verifyServer(chain, authType, peerHost);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        // An engine created without peer information reports a null peer host, which skips the
        // name check.
        verifyServer(chain, authType, engine != null ? engine.getPeerHost() : null);
    }

    // A chain trusted by the added certificates is accepted as is. Otherwise the default trust
    // store must accept it and, when server names are verified and the peer is known, the
    // certificate must be issued for the peer.
    private void verifyServer(X509Certificate[] chain, String authType, String peerHost) throws CertificateException
    {
        // The added certificates are tried first, so a chain they trust bypasses the server-name
        // check entirely. Reversing the order would put servers with added certificates through
        // that check.
        if (checkAgainstCa(chain, authType, true))
        {
            return;
        }

        // Throws when the default store also rejects the chain, so the name check below only runs
        // on chains that are already trusted.
        defaultTrust.checkServerTrusted(chain, authType);

        if (Settings.getInstance().verifyServerName && peerHost != null)
        {
            Set<String> expected = expectedNames(peerHost);
            // chain[0] is the server's own certificate, and a match with any one expected name is
            // enough.
            if (!matchesAny(chain[0], expected))
            {
                throw new CertificateException("The server certificate is issued by a public CA but not for this server. Expected one of " + expected + ", the certificate is issued for " + subjectNames(chain[0]) + ". Add the certificate on the TLS tab to trust it anyway, or turn off 'Verify server name'.");
            }
        }
    }

    // Whether the certificates added in the TLS settings trust the chain; false if there are none
    // or they reject it.
    private boolean checkAgainstCa(X509Certificate[] chain, String authType, boolean server)
    {
        if (pinnedTrust == null)
        {
            return false;
        }

        try
        {
            if (server)
            {
                pinnedTrust.checkServerTrusted(chain, authType);
            }
            else
            {
                pinnedTrust.checkClientTrusted(chain, authType);
            }
            return true;
        }
        catch (CertificateException e)
        {
            // A rejection here is not final: returning false lets the caller try the default trust
            // store next.
            return false;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        // Issuers of the added certificates come first, then the default ones. An issuer present
        // in both appears twice.
        List<X509Certificate> issuers = new java.util.ArrayList<>();
        if (pinnedTrust != null)
        {
            for (X509Certificate c : pinnedTrust.getAcceptedIssuers())
            {
                issuers.add(c);
            }
        }
        for (X509Certificate c : defaultTrust.getAcceptedIssuers())
        {
            issuers.add(c);
        }
        return issuers.toArray(new X509Certificate[0]);
    }

    // The names a server reached as peerHost may present. When peerHost is an IP address equal
    // to the configured remote address, the configured remote host name is expected as well.
    private static Set<String> expectedNames(String peerHost)
    {
        // Insertion order keeps peerHost first in the error message, and the set drops a
        // configured name equal to it.
        Set<String> names = new LinkedHashSet<>();
        names.add(peerHost);

        // A peer reached by host name is expected to present exactly that name.
        if (!isIpAddress(peerHost))
        {
            return names;
        }

        Settings settings = Settings.getInstance();
        String remoteHost = settings.remoteHost != null ? settings.remoteHost.trim() : "";
        // The configured name is added only for an IP peer equal to the configured remote address.
        // sameAddress compares parsed addresses, so "::1" and "0:0:0:0:0:0:0:1" count as equal.
        if (remoteHost.isEmpty() || settings.remoteAddress == null || !matchesAddress(peerHost, settings.remoteAddress))
        {
            return names;
        }

        String name = remoteHost;
        if (name.startsWith("_"))
        {
            // An SRV name: expect the domain after its leading "_" labels.
            while (name.startsWith("_") && name.indexOf('.') > 0)
            {
                // Example: "_sips._tcp.example.org" loses "_sips." and then "_tcp.", yielding
                // "example.org". The indexOf check stops at a "_" label with no dot after it, and
                // that label is kept as is.
                name = name.substring(name.indexOf('.') + 1);
            }
            names.add(name);

            // And the host kept by DnsSrvResolver, if any.
            if (DnsSrvResolver.srvHost != null && !DnsSrvResolver.srvHost.isEmpty())
            {
                names.add(DnsSrvResolver.srvHost);
            }
        }
        else
        {
            // A plain host name is expected as configured. A trailing dot does no harm because
            // matchesHostname strips it.
            names.add(name);
        }

        return names;
    }

    // The configured remote host name, without its leading "_" labels and trailing dot, when the
    // given host matches the configured remote address; null otherwise, when that name is an IP
    // address, or when it still starts with "_".
    public static String getProxyHostname(String proxyHostname)
    {
        Settings settings = Settings.getInstance();
        String remoteHost = settings.remoteHost != null ? settings.remoteHost.trim() : "";
        // The given host is compared with the configured remote address through
        // InetAddress.getByName, so a host name here is resolved and any failure gives null. A
        // configured remote host that is an IP address has no name to offer.
        if (remoteHost.isEmpty() || isIpAddress(remoteHost) || settings.remoteAddress == null
                || !matchesAddress(proxyHostname, settings.remoteAddress))
        {
            return null;
        }

        String host = remoteHost;
        while (host.startsWith("_") && host.indexOf('.') > 0)
        {
            host = host.substring(host.indexOf('.') + 1);
        }
        // Example: "_sip._udp.example.org." becomes "example.org". A value such as "_sip" with no
        // dot keeps its "_" and so yields null.
        host = stripTrailingDot(host);
        return host.startsWith("_") ? null : host;
    }

    private static boolean matchesAny(X509Certificate certificate, Collection<String> names)
    {
        for (String name : names)
        {
            if (matchesCertificate(certificate, name))
            {
                return true;
            }
        }
        return false;
    }

    // An IP address is looked for among the iPAddress subject alternative names only. A host name
    // is looked for among the DNS names and sip: URIs, and in the common name only when the
    // certificate has no DNS name.
    private static boolean matchesCertificate(X509Certificate certificate, String name)
    {
        // The kind of name decides which entries count: tag 7 is iPAddress, 2 is dNSName and 6 is
        // uniformResourceIdentifier, as getSubjectAlternativeNames reports them.
        boolean ip = isIpAddress(name);
        // Set only for host names. It records whether any DNS entry exists, and such an entry
        // turns off the common-name fallback below.
        boolean hasDnsName = false;

        try
        {
            Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
            if (sans != null)
            {
                for (List<?> san : sans)
                {
                    int type = (Integer) san.get(0);
                    String value = String.valueOf(san.get(1));
                    // sameAddress parses both sides, so an IPv6 entry written in full matches its
                    // compressed form.
                    if (ip && type == 7 && sameAddress(name, value))
                    {
                        return true;
                    }
                    if (!ip && type == 2)
                    {
                        hasDnsName = true;
                        if (matchesHostname(name, value))
                        {
                            return true;
                        }
                    }
                    // A sip: URI carries the host name after its scheme.
                    if (!ip && type == 6 && value.toLowerCase(Locale.ROOT).startsWith("sip:")
                            && matchesHostname(name, value.substring(4)))
                    {
                        // Example: "sip:proxy.example.org" matches "proxy.example.org", since
                        // everything after the four-character scheme is compared as the host name.
                        return true;
                    }
                }
            }
        }
        catch (CertificateParsingException e)
        {
            // A certificate whose alternative names cannot be parsed matches nothing, and its
            // common name is not tried.
            return false;
        }

        if (!ip && !hasDnsName)
        {
            for (String cn : subjectCommonNames(certificate))
            {
                if (matchesHostname(name, cn))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // A wildcard stands for the left-most label only. A trailing dot on either side is ignored.
    private static boolean matchesHostname(String name, String pattern)
    {
        // Both sides are lowercased with Locale.ROOT, so the result does not depend on the default
        // locale.
        String target = stripTrailingDot(name.toLowerCase(Locale.ROOT));
        String expected = stripTrailingDot(pattern.toLowerCase(Locale.ROOT));
        // Example: "*.example.org" matches "a.example.org", whose text after the first dot is
        // "example.org", but matches neither "example.org" nor "a.b.example.org". The dot > 0 test
        // also rejects a name that starts with a dot.
        if (expected.startsWith("*."))
        {
            int dot = target.indexOf('.');
            return dot > 0 && target.substring(dot + 1).equals(expected.substring(2));
        }
        return target.equals(expected);
    }

    private static String stripTrailingDot(String host)
    {
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }

    private static List<String> subjectCommonNames(X509Certificate certificate)
    {
        List<String> names = new java.util.ArrayList<>();
        try
        {
            // Every CN attribute of the subject is collected, not just the first.
            LdapName subject = new LdapName(certificate.getSubjectX500Principal().getName());
            for (Rdn rdn : subject.getRdns())
            {
                if (rdn.getType().equalsIgnoreCase("CN"))
                {
                    names.add(String.valueOf(rdn.getValue()));
                }
            }
        }
        catch (Exception e)
        {
            // A subject that does not parse has no name to expect.
        }
        return names;
    }

    // What the certificate does carry, for the error message.
    private static List<String> subjectNames(X509Certificate certificate)
    {
        List<String> names = new java.util.ArrayList<>();
        try
        {
            Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
            if (sans != null)
            {
                for (List<?> san : sans)
                {
                    int type = (Integer) san.get(0);
                    // Only the three kinds that matchesCertificate looks at are listed, and URIs
                    // keep their "sip:" scheme.
                    if (type == 7 || type == 2 || type == 6)
                    {
                        names.add(String.valueOf(san.get(1)));
                    }
                }
            }
        }
        catch (CertificateParsingException e)
        {
            // Falls back to the common names below.
        }
        // Common names are used only when no alternative name of those kinds was found, including
        // when parsing failed.
        if (names.isEmpty())
        {
            names.addAll(subjectCommonNames(certificate));
        }
        return names;
    }

    private static boolean isIpAddress(String host)
    {
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static boolean sameAddress(String ip, String address)
    {
        try
        {
            // Both strings are normally IP literals, which InetAddress.getByName parses without a
            // lookup; a host name in ip would be resolved. Any exception counts as a mismatch.
            return isIpAddress(address) && InetAddress.getByName(ip).equals(InetAddress.getByName(address));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static boolean matchesAddress(String ip, InetAddress address)
    {
        // getHostAddress gives the textual IP of the configured address, so the comparison is
        // always between addresses.
        return sameAddress(ip, address.getHostAddress());
    }
}
