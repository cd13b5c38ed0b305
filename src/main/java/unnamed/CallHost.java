package unnamed;

import java.util.Vector;

/**
 * The run that calls belong to: the console run (RunController) or the GUI's run window
 * (ScenarioScreen). Scenario entries, transports and the control API reach the run's calls,
 * threads and RTP senders through it; Settings.handler holds the current one.
 */
public interface CallHost
{
	/** Marks the entry as changed, so the run's table shows its counts again. */
	void markChanged (ScenarioEntry entry);

	CallDatabase getCallTable ();

	CallGenerator getCallGenerator ();

	/** The run's RTP senders. */
	Vector getSockets ();

	/** The SIP transport of the run. */
	SipTransport getReceiverSlot ();

	/** The run's RTP sender whose source matches ("Echo", "Speech", "Digits" or part of a file name), or null. */
	RtpSender getTransport (String source);

	/** Starts a new RTP sender for a source and adds it to the run's senders. */
	RtpSender getTransportFor (String source);

	/** Takes a call's media stream off every RTP sender. */
	void forgetCallKey (SrtpSession stream);

	/** Told by the generator once it has started its last call. */
	void onAllCallsStarted ();

	/** Ends the run when every call is done; true when it did. */
	boolean checkAllCallsDone ();
}
