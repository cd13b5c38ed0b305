/*
 * Converts DSCP names and numbers for SIP and RTP traffic, keeps both values in Settings and Java
 * user preferences, and applies them to channels and sockets as the IP type-of-service byte.
 * Failures to mark packets are logged and shown in a dialog instead of being thrown.
 */
package unnamed;

import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.NetworkChannel;
import java.util.prefs.Preferences;

import javax.net.SocketFactory;

public final class DscpMarker {

	// DSCP names and their values, in ascending order of value:
	private static final String[] dscpNames = { "CS0", "CS1", "AF11", "AF12", "AF13", "CS2", "AF21", "AF22", "AF23",
			"CS3", "AF31", "AF32", "AF33", "CS4", "AF41", "AF42", "AF43", "CS5", "VA", "EF", "CS6", "CS7" };
	/**
	 * Must stay index-aligned with dscpNames.
	 */
	private static final int[] dscpValues = { 0, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 44,
			46, 48, 56 };

	// "EF", "AF41", "CS3", "0x2e", "46" or "off" -> DSCP value 0-63
	public static int parseDscp(String text) {
		// The aliases for 0 are checked first, then the names, then hex with 0x or decimal. AF41
		// gives 34 and 0x2e gives 46, while 64 or x throws IllegalArgumentException; null reads as
		// empty text and so also throws.
		String value = (text == null) ? "" : text.trim();
		if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("none")
				|| value.equalsIgnoreCase("BE") || value.equalsIgnoreCase("default")) {
			return 0;
		}
		for (int i = 0; i < dscpNames.length; i++) {
			if (dscpNames[i].equalsIgnoreCase(value)) {
				return dscpValues[i];
			}
		}
		int number;
		try {
			if (value.toLowerCase().startsWith("0x")) {
				number = Integer.parseInt(value.substring(2), 16);
			} else {
				number = Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"\"" + text + "\" is not a DSCP: give a name (EF, AF41, CS3...) or a number 0 to 63");
		}
		if (number < 0 || number > 63) {
			throw new IllegalArgumentException("a DSCP is 0 to 63, not " + number);
		}
		return number;
	}

	// DSCP 46 -> "EF (46)"
	public static String formatDscp(int dscp) {
		// 0 gives off, and a value without a name, such as 5, gives only its digits.
		if (dscp == 0) {
			return "off";
		}
		for (int i = 0; i < dscpValues.length; i++) {
			if (dscpValues[i] == dscp) {
				return dscpNames[i] + " (" + dscp + ")";
			}
		}
		return String.valueOf(dscp);
	}

	// Reads the saved DSCP values; a value outside 0 to 63 becomes 0.
	public static void loadDscpSettings() {
		Preferences prefs = Preferences.userRoot();
		// Stored values out of range, such as 70, fall back to 0 instead of failing.
		Settings.getInstance().sipDscp = clampDscp(prefs.getInt("dscpSIP", 0));
		Settings.getInstance().rtpDscp = clampDscp(prefs.getInt("dscpRTP", 0));
	}

	public static void saveDscpSettings() {
		Preferences prefs = Preferences.userRoot();
		// Stored under the same keys that loadDscpSettings reads.
		prefs.putInt("dscpSIP", Settings.getInstance().sipDscp);
		prefs.putInt("dscpRTP", Settings.getInstance().rtpDscp);
	}

	private static int clampDscp(int dscp) {
		return dscp < 0 || dscp > 63 ? 0 : dscp;
	}

	// Does nothing for DSCP 0 or a null channel.
	public static void applySipDscp(NetworkChannel channel) {
		applyDscp(channel, Settings.getInstance().sipDscp, "SIP");
	}

	public static void applyRtpDscp(NetworkChannel channel) {
		applyDscp(channel, Settings.getInstance().rtpDscp, "RTP");
	}

	// IP_TOS holds the DSCP in its six upper bits: byte = DSCP * 4
	private static void applyDscp(NetworkChannel channel, int dscp, String label) {
		if (dscp == 0 || channel == null) {
			return;
		}
		try {
			// For EF, 46 << 2 = 184.
			channel.setOption(StandardSocketOptions.IP_TOS, dscp << 2);
		} catch (Exception e) {
			reportDscpFailure(label, dscp, e);
		}
	}

	// Marks a plain socket with the SIP DSCP through its traffic class.
	public static void applySipDscpToSocket(Socket socket) {
		int dscp = Settings.getInstance().sipDscp;
		if (dscp == 0 || socket == null) {
			return;
		}
		try {
			// Same shift as applyDscp, so EF gives traffic class 184.
			socket.setTrafficClass(dscp << 2);
		} catch (Exception e) {
			reportDscpFailure("SIP", dscp, e);
		}
	}

	private static void reportDscpFailure(String label, int dscp, Exception e) {
		SipLogger.logWarning(
				"The " + label + " packets cannot be marked with DSCP " + formatDscp(dscp) + ": " + e);
		// The key dscp-SIP or dscp-RTP is passed to showErrorOnce, which keeps SIP and RTP
		// failures apart.
		ErrorDialogs.showErrorOnce("dscp-" + label,
				"The " + label + " packets cannot be marked with DSCP " + formatDscp(dscp)
						+ " (" + e.getMessage() + ")",
				"DSCP marking");
	}

	// Wraps the given factory, or the default SocketFactory when none is given.
	public static ConfiguredSocketFactory createSocketFactory(SocketFactory base) {
		SocketFactory delegate = (base != null) ? base : SocketFactory.getDefault();

		return new ConfiguredSocketFactory(delegate);
	}
}
