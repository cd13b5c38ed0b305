/*
 * Builds a machine fingerprint string from masked network hardware addresses and the machine id.
 * computeFingerprint walks every network interface, adds the masked hex form of each nonzero
 * hardware address to the shared macList, and gathers IPv4 or IPv6 addresses according to
 * Settings. It then folds either the configured geo tokens or the MAC tokens into an eight-byte
 * buffer through updateBHashField, and hands the MAC list to LicenseStore. Finally it appends the
 * UTF-8 machine id from MachineId and encodes the result as hex and then Base58. Any exception
 * yields an empty string.
 */
package unnamed;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Computes a machine fingerprint from the MAC addresses of the network interfaces and the
 * machine id.
 */
public final class MachineFingerprint {
    private static final byte[] MASK = {};
    /**
     * Holds the masked bytes of the interface processed last; its contents persist between calls.
     */
    private static byte[] maskedMac = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * For each token, reads the hex byte pairs at character offsets 2, 4, 6 and so on, with q
     * running from 1 while q is below both the token length halved and 6. Each parsed byte is
     * XORed with MASK[q] and then into b[q], so b[0] is never changed. Example: a 12-character
     * token gives length 6, so q runs 1 to 5 and parses characters 2-3 through 10-11. A token
     * shorter than four characters adds nothing. A non-hex pair throws NumberFormatException,
     * which reaches the catch in computeFingerprint.
     */
    private static void updateBHashField(String[] strToHash, byte[] b) {
        for (int r = 0; r < strToHash.length; r++) {
            byte[] array = new byte[6];
            byte[] array2 = new byte[6];
            int length = (strToHash[r].length() / 2);
            for (int q = 1; q < length && q < 6; q++) {
                array[q] = (byte) Integer.parseInt(strToHash[r].substring(q << 1, (q << 1) + 2), 16);
                array2[q] = (byte) (MASK[q] ^ array[q]);
                b[q] = (byte) (b[q] ^ array2[q]);
            }
        }
    }

    public static String computeFingerprint() {
        try {
            // hash buffer, prefixed to the machine id before the final hashing
            byte[] b = {0, 0, 0, 0, 0, 0, 0, 0};
            String dmstr = "";
            byte[] dm = {};

            // retrieve mac address(es)
            Vector<InetAddress> addresses = new Vector<>();
            macList = new StringBuilder();

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Generating fingerprint hash
            // - iterate through all network interfaces
            while (networkInterfaces.hasMoreElements()) {
                StringBuilder hexStringMAC = new StringBuilder(dmstr);
                StringBuilder hexStringHash = new StringBuilder("");

                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // getHardwareAddress returns null for interfaces without one; that is treated as
                // zero length, so such an interface adds no MAC data.
                byte[] dm_ = networkInterface.getHardwareAddress();
                int dm_length = 0;
                if (dm_ != null) {
                    dm_length = dm_.length;
                }
                byte dmOR = 0;
                // - iterate through MAC address bytes
                for (int i = 0; i < dm_length; i++) {
                    // - get MAC address
                    hexStringMAC.append(String.format(dmstr, dm_[i]));

                    if (i < 6) // we use only the first 6 bytes!
                    {
                        dmOR |= dm_[i];
                    }
                }
                // dmOR is the OR of at most the first six address bytes, so an absent or all-zero
                // address is left out of macList.
                if (dmOR != 0) {
                    // - add MAC to final hash
                    for (int j = 0; j < dm_length; j++) {
                        // masking mac address
                        maskedMac[j] = (byte) ((dm_[j]) ^ MASK[j]);
                        hexStringHash.append(String.format(dmstr, maskedMac[j]));
                    }
                    // Skips a masked address already in the list, so interfaces sharing one
                    // address add it once.
                    if (macList.indexOf(hexStringHash.toString()) == -1) {
                        macList.append(hexStringHash).append("");
                    }
                }

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    if (inetAddress.isAnyLocalAddress()) {
                        continue;
                    }
                    // collect either the IPv4 or the IPv6 addresses, depending on the setting
                    if ((inetAddress instanceof Inet4Address) && (Settings.getInstance().logEnabled)
                            || (inetAddress instanceof Inet6Address) && (!Settings.getInstance().logEnabled)) {
                        addresses.add(inetAddress);
                    }
                }
            }

            if (macList.length() > 0) {
                macList.deleteCharAt(macList.length() - 1);
            }

            // With no usable hardware address the method returns before reading any token settings
            // or touching LicenseStore.
            if (macList.length() == 0) {
                return "";
            }
            String[] tokens;
            if (macList.length() == 0) {
                tokens = new String[0];
            } else {
                tokens = macList.toString().split("");
            }
            boolean t_geo = false;
            // tokens to look for
            String[] tokensGeo;
            // A null setting gives an empty token array, so the matching loops below do nothing
            // for it.
            if (Settings.getInstance().t_geo == null) {
                tokensGeo = new String[0];
            } else {
                tokensGeo = Settings.getInstance().t_geo.split("");
            }
            // same as above for t_dmo
            String[] tokensDmo;
            if (Settings.getInstance().t_dmo == null) {
                tokensDmo = new String[0];
            } else {
                tokensDmo = Settings.getInstance().t_dmo.split("");
            }
            // clear the hash buffer
            Arrays.fill(b, (byte) 0x0);
            // The first MAC token found among the geo or dmo tokens folds the geo token list into
            // b, sets t_geo and ends the whole labeled search. The dmo loop runs only while
            // tokensGeo is non-empty, because its guard tests tokensGeo.length.
            search:
            for (int i = 0; i < tokens.length; i++) {
                for (int j = 0; (tokensGeo.length > 0) && j < tokensGeo.length; j++) {
                    if (tokens[i].compareTo(tokensGeo[j]) == 0) {
                        // hashing part 2
                        updateBHashField(tokensGeo, b);
                        t_geo = true;
                        break search;
                    }
                }
                for (int j = 0; (tokensGeo.length > 0) && j < tokensDmo.length; j++) {
                    if (tokens[i].compareTo(tokensDmo[j]) == 0) {
                        // hashing part 2
                        updateBHashField(tokensGeo, b);
                        t_geo = true;
                        break search;
                    }
                }
            }

            if (!t_geo) {
                // no token matched: hash the MAC list itself
                updateBHashField(tokens, b);
            }

            LicenseStore licenseStore;

            licenseStore = new LicenseStore();
            // The merged MAC list and match flag are given to LicenseStore before persist is
            // called on the new instance.
            LicenseStore.mergeSetting(macList, t_geo);
            licenseStore.persist();

            String appId = dmstr + MachineId.getMachineId();

            dm = appId.getBytes(StandardCharsets.UTF_8);
            // fp is the eight bytes of b followed by the UTF-8 machine id bytes. For example, a
            // 32-character Linux machine id gives 40 bytes.
            byte[] fp = Arrays.copyOf(b, b.length + dm.length);
            System.arraycopy(dm, 0, fp, b.length, dm.length);

            appId = Fingerprint.toHex(fp);
            // Parsing the hex as a positive number drops leading zero digits. Leading zero bytes
            // of fp, including the never-set b[0], therefore do not reach the Base58 input.
            // toByteArray adds a zero sign byte when the top bit is set.
            return Base58.encode(new BigInteger(appId, 16).toByteArray());
        } catch (Exception e) {
        }

        // Every exception inside the try ends here, giving the same empty result as having no
        // hardware address.
        return "";
    }

    /**
     * Recreated at the start of each computeFingerprint call and then passed to LicenseStore.
     */
    private static StringBuilder macList;

}
