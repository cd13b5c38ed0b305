/*
 * Represents a waitRTP scenario line and keeps nothing from the text beyond recognizing the
 * keyword. checkPrecondition moves the session on at once: it sets executedIndex to entryIndex,
 * records the execution and calls advance. execute hands the session's RTP count to its rtpWaiter
 * when that count is non-zero.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Scenario command {@code waitRTP}. While it runs, a non-zero RTP count of the session is passed
 * on to the session's RTP waiter.
 */
public final class WaitRtpCommand extends ScenarioEntry {

	/**
	 * Creates a wait RTP command by parsing the scenario text.
	 * @param s text to parse
	 */
	public WaitRtpCommand(String s) {
		super(ScenarioEntryKind.RTP_PACKET, MessageDirection.NONE);
		BufferedReader br = new BufferedReader(new StringReader(s));
		try {
			// Reads up to the waitRTP line or the end of the text. Nothing is stored, so the
			// constructor only matters for the entry kind passed to super.
			while (true) {
				String s1 = br.readLine();
				if (s1 == null)
					break;
				if (s1.startsWith("//"))
					continue;
				if (s1.startsWith("waitRTP"))
					break;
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
		StringBuilder sb = new StringBuilder();
		sb.append(System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + "waitRTP");
		return sb.toString();
	}

	/**
	 * Returns the display description of the command.
	 * @see unnamed.ScenarioEntry#getDescription()
	 */
	@Override
	public final String getDescription() {
		return "wait RTP";
	}

	/**
	 * @see unnamed.ScenarioEntry#getTitle()
	 */
	@Override
	public final String getTitle() {
		return "----" + getDescription();
	}

	/**
	 * @see unnamed.ScenarioEntry#checkPrecondition(unnamed.CallSession, unnamed.CallHost)
	 */
	@Override
	public final boolean checkPrecondition(CallSession callSession, CallHost callHost) {
		// Does the bookkeeping that the other commands do in execute. executedIndex is set to
		// entryIndex before advance so the session steps on from this entry, and the method
		// always returns true.
		callSession.executedIndex = callSession.entryIndex;
		super.recordExecution();
		callHost.markChanged(this);
		callSession.advance();
		return true;
	}

	/**
	 * @see unnamed.ScenarioEntry#execute(unnamed.CallSession, unnamed.CallHost)
	 */
	@Override
	public final boolean execute(CallSession callSession, CallHost callHost) {
		int rtpCount = callSession.rtpCount;
		// A zero count skips the wait entirely; execute returns false either way.
		if (rtpCount != 0) {
			callSession.waitForRtp(rtpCount);
		}
		return false;
	}

	/**
	 * @see unnamed.ScenarioEntry#canRun(unnamed.CallSession)
	 */
	@Override
	public final boolean canRun(CallSession callSession) {
		return false;
	}
}
