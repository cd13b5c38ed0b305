/*
 * Stores a value in a named session variable: either the body of the session's last message or the
 * remote peer as host:port. The constructor takes the name and target from the first line
 * containing =save(. execute writes the variable, then sets executedIndex to entryIndex and calls
 * advance so the scenario moves on.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scenario command that saves the remote IP address and port (or the body of the last message)
 * into a variable.
 */
public final class SdpVariableCommand extends ScenarioEntry {

	private String variableName;
	private VariableTarget target;

	/**
	 * Creates an SDP variable command by parsing the scenario text.
	 * @param s text to parse
	 */
	public SdpVariableCommand(String s) {
		super(ScenarioEntryKind.SDPVARIABLE, MessageDirection.NONE);
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			while (true) {
				String s1 = br.readLine();
				if (s1 == null)
					break;
				if (s1.startsWith("//"))
					continue;
				if (s1.contains("=save(")) {
					// The pattern is anchored and non-greedy, so the name is the text before the
					// first '='. For example, ext_ip=save(REMOTE_IP_PORT) gives ext_ip.
					Pattern p = Pattern.compile("^(.*?)=");
					Matcher m = p.matcher(s1);
					while (m.find()) {
						variableName = m.group(1);
					}
					Pattern p2 = Pattern.compile("\\((.*?)\\)");
					Matcher m2 = p2.matcher(s1);
					// The last parenthesized text decides. SDP in any case selects the body and
					// any other word selects REMOTE; with no parentheses the target stays null.
					while (m2.find()) {
						String targetName = m2.group(1);
						if (targetName.equalsIgnoreCase("SDP")) {
							target = VariableTarget.SDP;
						}
						else {
							target = VariableTarget.REMOTE;
						}
					}
					break;
				}
			}
		}
		catch (IOException ioexception) {
			ErrorDialogs.showErrorText("Failed to parse command to set SDP variable", "SDP variable");
		}
	}

	@Override
	public final String getName() {
		return variableName;
	}

	/**
	 * @see unnamed.ScenarioEntry#getHeaderLine()
	 */
	@Override
	public final String getHeaderLine() {
		return "---- " + getDescription();
	}

	/**
	 * @see unnamed.ScenarioEntry#getText()
	 */
	@Override
	public final String getText() {
		String output = new String(System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + variableName);
		// Anything but SDP, including a null target, is written back as REMOTE_IP_PORT.
		if (target == VariableTarget.SDP) {
			output = output + "=save(SDP)";
		}
		else {
			output = output + "=save(REMOTE_IP_PORT)";
		}
		output = output + System.getProperty("line.separator");
		return output;
	}

	/**
	 * @see unnamed.ScenarioEntry#getDescription()
	 */
	@Override
	public final String getDescription() {
		if (target==VariableTarget.SDP) {
			return variableName + "=save(SDP)";
		}
		else {
			return variableName + "=save(REMOTE_IP_PORT)";
		}
	}

	/**
	 * @see unnamed.ScenarioEntry#getTitle()
	 */
	@Override
	public final String getTitle() {
		if (target==VariableTarget.SDP) {
			return "----" + variableName + "=save(SDP)";
		}
		else {
			return "----" + variableName + "=save(REMOTE_IP_PORT)";
		}
	}

	/**
	 * @see unnamed.ScenarioEntry#execute(unnamed.CallSession, unnamed.CallHost)
	 */
	@Override
	public final boolean execute(CallSession callSession, CallHost callHost) {
		String value = null;
		String s1=callSession.lastMessage;
		if (target == VariableTarget.SDP && s1 != null) {
			// The body starts after the first blank line and drops its last two characters. With
			// length 100 and the blank line at 40, the value is characters 44 to 97. A body of two
			// characters or fewer leaves the value null.
			int i = s1.indexOf("\r\n\r\n", 0);
			if (i != -1 && (s1.length() - 2) > (i + 4)) {
			 value = s1.substring(i + 4, s1.length() - 2);
			}
		}
		else if (target != VariableTarget.SDP) {
			// IPv6 addresses go through wrapIpv6Address before the port is appended.
			String address = SipVariableRegistry.wrapIpv6Address(callSession.remoteAddress.getHostAddress());
			value = address + ":" + Integer.toString(callSession.remotePort);
		}
		callSession.setVariable(variableName, value);
		callSession.executedIndex = callSession.entryIndex;
		super.recordExecution();
		callHost.markChanged(this);
		callSession.advance();
		return true;
	}

	/**
	 * @see unnamed.ScenarioEntry#canRun(unnamed.CallSession)
	 */
    @Override
    public final boolean canRun(CallSession callSession) {
        return false;
    }
}
