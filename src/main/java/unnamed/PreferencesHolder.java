/*
 * The saved preferences of the main window. values is a map that writes each put through to the
 * preferences node (a null value removes the key). restore, called at start, reads back into
 * Settings and SipVariableRegistry what MainFrame.saveSettings wrote; the panels of the setup
 * screen then start from the registry values. The logging level is read by Settings itself, and
 * the Options menu reads its own keys as it is built.
 */
package unnamed;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public final class PreferencesHolder {

	public final Map<String, String> values;

	public PreferencesHolder(final Preferences node) {
		this.values = new HashMap<String, String>() {
			@Override
			public String put(String key, String value) {
				if (value == null)
					node.remove(key);
				else
					node.put(key, value);
				return super.put(key, value);
			}
		};
	}

	/** Reads the saved settings back into Settings and SipVariableRegistry. */
	public static void restore() {
		Preferences node = Preferences.userRoot();
		Settings settings = Settings.getInstance();
		String value;
		try {
			if ((value = node.get("localIPAddress", null)) != null) {
				SipVariableRegistry.setLocalIp(value);
				settings.localAddress = InetAddress.getByName(value);
			}
			if ((value = node.get("localPort", null)) != null) {
				// LocalPortPanel shows the port kept under the registry's sdpIp.
				SipVariableRegistry.setSdpIp(value);
				settings.localPort = Integer.parseInt(value);
			}
			settings.clientMode = "enabled".equals(node.get("remoteServerFlag", settings.clientMode ? "enabled" : "disabled"));
			if ((value = node.get("transport", null)) != null) {
				SipVariableRegistry.setTransport(value);
				settings.transport = SipVariableRegistry.transportFromName(value);
			}
			if ((value = node.get("remoteServerURL", null)) != null) {
				SipVariableRegistry.setRemoteAddress(value);
				settings.remoteHost = value;
			}
			if ((value = node.get("remotePort", null)) != null) {
				SipVariableRegistry.setRemotePort(value);
				settings.remotePort = Integer.parseInt(value);
			}
			if ((value = node.get("fromUsername", null)) != null)
				SipVariableRegistry.setFromUsername(settings.fromUsername = value);
			if ((value = node.get("toUsername", null)) != null)
				SipVariableRegistry.setToUsername(settings.toUsername = value);
			if ((value = node.get("authUsername", null)) != null)
				SipVariableRegistry.setAuthUsername(settings.userName = value);
			if ((value = node.get("authPassword", null)) != null)
				SipVariableRegistry.setAuthPassword(settings.password = value);
			settings.mediaPort = node.getInt("RTPPort", settings.mediaPort);
			// The run parameters are kept in the registry under their preference names, where
			// CallControlPanel reads them.
			for (String key : new String[] { "callsPerSec", "totalCalls", "maxConcurrCalls" }) {
				if ((value = node.get(key, null)) != null)
					SipVariableRegistry.putVariable(key, value);
			}
			settings.callsPerSecond = node.getFloat("callsPerSec", settings.callsPerSecond);
			settings.totalCalls = node.getInt("totalCalls", settings.totalCalls);
			settings.maxConcurrent = node.getInt("maxConcurrCalls", settings.maxConcurrent);
			settings.scenarioPath = node.get("scenarioPath", settings.scenarioPath);
			if ((value = node.get("valuesPath", null)) != null) {
				SipVariableRegistry.putVariable("valuesPath", value);
				settings.valuesDirectory = value;
			}
			if ((value = node.get("ipVersion", null)) != null) {
				SipVariableRegistry.setIpVer(value);
				settings.logEnabled = !"IP6".equals(value);
			}
			// The Remote RTP dialog shows the registry values.
			if ((value = node.get("RTP_Remote_Address", null)) != null) {
				SipVariableRegistry.putVariable("RTP_Remote_Address", value);
				settings.remoteRtpAddress = InetAddress.getByName(value);
			}
			if ((value = node.get("RTP_Remote_Port", null)) != null) {
				SipVariableRegistry.putVariable("RTP_Remote_Port", value);
				settings.remoteRtpPort = Integer.parseInt(value);
			}
		} catch (Exception e) {
			SipLogger.logErrorWithCause("The saved settings could not all be read back", e);
		}
	}
}
