/*
 * Holds the scenario until the session's video receiver has decoded enough pictures, or fails it
 * after a timeout. The constructor reads the count and timeout from the waitVideo line, and
 * getText writes them back in the same syntax. execute is polled: its first call stores a start
 * time in a session variable keyed by the entry's index, and a false return means not yet. The
 * variable is removed on success or timeout, so a later visit starts fresh.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Scenario command that pauses the scenario until at least a configured number of video pictures
 * have been received.
 * 
 * <p>Syntax: {@code waitVideo[=n][;timeout=ms]}, where {@code n} (default 1) is the number of
 * pictures to wait for and {@code ms} (default 15000) how long to wait before a
 * {@link ScenarioException} is thrown.
 */
public final class WaitVideoCommand extends ScenarioEntry {

	/**
	 * Stays 1 when the text gives no value or an unreadable one.
	 */
	private int pictureCount = 1;
	private int timeoutMs = 15000;

	/**
	 * Creates a wait video command by parsing the scenario text.
	 * @param s text to parse
	 */
	public WaitVideoCommand(String s) {
		super(ScenarioEntryKind.WAIT_VIDEO, MessageDirection.NONE);
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				if (line.startsWith("//"))
					continue;
				if (line.startsWith("waitVideo")) {
					int eq = line.indexOf(61);
					int semi = line.indexOf(';');
					if (semi != -1 && (eq == -1 || semi < eq))
						eq = semi;
					if (eq != -1) {
						// Tokens after the first '=' or ';' are split on ';' and may come in any order.
						// For example, waitVideo=3;timeout=5000 gives 3 pictures and 5000 ms. A
						// bad token is logged and keeps its default.
						for (String t : line.substring(eq + 1).split(";")) {
							t = t.trim();
							try {
								if (t.startsWith("timeout=")) {
									timeoutMs = Integer.parseInt(t.substring(8).trim());
								}
								else if (t.length() > 0) {
									pictureCount = Integer.parseInt(t);
								}
							}
							catch (NumberFormatException nfe) {
								SipLogger.logSevere("waitVideo: cannot read '" + t + "'");
							}
						}
					}
					break;
				}
			}
		}
		catch (IOException ioexception) {
			ErrorDialogs.showError(ioexception, "Update Messages");
		}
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
		String text = "waitVideo";
		// Defaults are written as bare waitVideo. A non-default timeout also forces the count out,
		// so count 1 with 5000 ms becomes waitVideo=1;timeout=5000.
		if (pictureCount != 1 || timeoutMs != 15000) {
			text += "=" + pictureCount;
			if (timeoutMs != 15000)
				text += ";timeout=" + timeoutMs;
		}
		return System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + text + System.getProperty("line.separator");
	}

	/**
	 * Returns the display description of the command.
	 * @see unnamed.ScenarioEntry#getDescription()
	 */
	@Override
	public final String getDescription() {
		return "wait video (" + pictureCount + ")";
	}

	/**
	 * @see unnamed.ScenarioEntry#getTitle()
	 */
	@Override
	public final String getTitle() {
		return "----" + getDescription();
	}

	/**
	 * Returns false while video is enabled and fewer than the configured number of pictures have
	 * been received; the start time is kept in a session variable. Throws
	 * {@link ScenarioException} once the timeout has passed.
	 * @see unnamed.ScenarioEntry#execute(unnamed.CallSession, unnamed.CallHost)
	 */
	@Override
	public final boolean execute(CallSession callSession, CallHost callHost) throws ScenarioException {
		// The key includes entryIndex, so each waitVideo entry keeps its own start time.
		String key = "waitVideoStart" + callSession.entryIndex;
		String start = callSession.resolve("[$" + key + "]");
		long now = System.currentTimeMillis();
		if (start == null) {
			callSession.setVariable(key, Long.toString(now));
			start = Long.toString(now);
		}
		VideoReceiver vr = callSession.videoReceiver;
		// With video off in the settings the wait ends at once; a null receiver counts as zero
		// pictures.
		boolean done = !Settings.getInstance().videoOn || (vr != null && vr.decodedCount.get() >= pictureCount);
		if (!done) {
			// Example: start 1000 and now 16500 with the default 15000 gives 15500 > 15000, so the
			// scenario fails.
			if (now - Long.parseLong(start) > timeoutMs) {
				SipLogger.logSevere("waitVideo: " + (vr == null ? 0L : vr.decodedCount.get()) + " of " + pictureCount + " pictures after " + timeoutMs + " ms");
				callSession.removeVariable(key);
				throw new ScenarioException("No video received");
			}
			return false;
		}
		callSession.removeVariable(key);
		super.recordExecution();
		callHost.markChanged(this);
		callSession.executedIndex = callSession.entryIndex;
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
