/*
 * Resolves a host string to an InetAddress. Names that start with "_sip" are looked up as DNS SRV
 * records through the JNDI DNS provider. The best record is chosen, its target is resolved, and
 * that host and port are stored in the static fields srvHost and srvPort and in the Settings
 * singleton. Any other name goes straight to InetAddress.getByName. While a record is being
 * chosen, srvHost holds the whole text of the best record so far; afterwards it holds only the
 * target host name. Every failure ends in null, after either a log entry or an error dialog.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public final class DnsSrvResolver {
    public static String srvPort;
    public static String srvHost;

    // Picks the SRV record with the lowest priority, then the highest weight.
    private static InetAddress resolveSrvRecord(final Attributes attributes) {
        if (attributes == null) {
            ErrorDialogs.showErrorText("Invalid IP or invalid host name", "Remote RTP Address");
            return null;
        }
        try {
            // Each SRV value has the form "priority weight port target", so fields 0, 1 and 2 and
            // the last field are the ones read. For example, given "10 60 5060 a." and "10 20 5061
            // b.", the first record wins on weight, and the result is host "a" with port 5060.
            final NamingEnumeration all = attributes.getAll();
            while (all.hasMore()) {
                final Attribute attribute;
                if ((attribute = (Attribute)all.next()).getID().equalsIgnoreCase("srv")) {
                    final NamingEnumeration records = attribute.getAll();
                    while (records.hasMore()) {
                        if (DnsSrvResolver.srvHost == null) {
                            // The first record becomes the best so far. This only works because
                            // resolveHost clears srvHost before each lookup.
                            DnsSrvResolver.srvHost = (String)records.next();
                        }
                        else {
                            final String record;
                            final String[] candidate = (record = (String)records.next()).split(" ");
                            final String[] best = DnsSrvResolver.srvHost.split(" ");
                            final int priorityOrder = Integer.compare(Integer.parseInt(best[0]), Integer.parseInt(candidate[0]));
                            // A positive compare means the candidate has a lower priority number,
                            // so it wins outright.
                            if (priorityOrder > 0) {
                                DnsSrvResolver.srvHost = record;
                            }
                            else {
                                // At equal priority the candidate replaces the best only if its
                                // weight is strictly higher. On a tie the earlier record stays.
                                if (priorityOrder != 0 || Integer.parseInt(best[1]) >= Integer.parseInt(candidate[1])) {
                                    continue;
                                }
                                DnsSrvResolver.srvHost = record;
                            }
                        }
                    }
                }
            }
            if (DnsSrvResolver.srvHost == null) {
                return null;
            }
            final String[] fields;
            DnsSrvResolver.srvPort = (fields = DnsSrvResolver.srvHost.split(" "))[2];
            // The trailing dot of an absolute DNS name is removed before the name is resolved.
            if ((DnsSrvResolver.srvHost = fields[fields.length - 1]).endsWith(".")) {
                DnsSrvResolver.srvHost = DnsSrvResolver.srvHost.substring(0, DnsSrvResolver.srvHost.length() - 1);
            }
            try {
                // Besides returning the address, this overwrites the global remote address and
                // port in Settings.
                Settings.getInstance().remoteAddress = InetAddress.getByName(DnsSrvResolver.srvHost);
                Settings.getInstance().remotePort = Integer.parseInt(DnsSrvResolver.srvPort);
                return Settings.getInstance().remoteAddress;
            }
            catch (final UnknownHostException ex) {
                ErrorDialogs.showErrorText(DnsSrvResolver.srvHost + " can't be resolved to an IP address", "Remote RTP Address");
                return null;
            }
        }
        catch (final NamingException ex2) {
            SipLogger.logException(ex2);
            return null;
        }
    }

    public static InetAddress resolveHost(String host) {
        // Cleared so that a result from an earlier lookup is not taken as the current best record.
        DnsSrvResolver.srvHost = null;
        DnsSrvResolver.srvPort = null;
        if (host.startsWith("_sip")) {
            final Hashtable<String, String> hashtable;
            (hashtable = new Hashtable<String, String>()).put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            // These environment entries select the JDK's DNS JNDI provider instead of a directory
            // server.
            hashtable.put("java.naming.provider.url", "dns:");
            try {
                final DirContext dirContext = new InitialDirContext(hashtable);
                try {
                    return resolveSrvRecord(dirContext.getAttributes(host, new String[] { "SRV" }));
                }
                finally {
                    dirContext.close();
                }
            }
            catch (final NamingException ex) {
                SipLogger.logException(ex);
                return null;
            }
        }
        try {
            return InetAddress.getByName(host);
        }
        catch (final UnknownHostException ex2) {
            SipLogger.logException(ex2);
            return null;
        }
    }
}
