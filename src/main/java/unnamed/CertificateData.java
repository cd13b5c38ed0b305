/*
 * The CA certificates, as PEM texts, that the TLS contexts trust besides the JVM's own CAs. The
 * program ships no certificates of its own, so the list is empty.
 */
package unnamed;

final class CertificateData
{
    static final String[] builtinCertificates = {};
}
