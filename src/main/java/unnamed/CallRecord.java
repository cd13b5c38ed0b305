package unnamed;

import java.util.List;

/**
* One line of the call report.
 */
public final class CallRecord
{
	public final String callId;

	public final long startTime;
	public final long duration;

	//null when the call reached a successful end
	public final String finalStatus;

	//still in progress when the snapshot was taken
	public final boolean active;

	//non-null only for a call selected for the detailed export
	public final CallFlow call;

	CallRecord(CallFlow call, boolean active, boolean detailed)
	{
		List<CallFlowMessage> entries = call.getEntries();

		this.callId = call.getCallId() == null ? "" : call.getCallId();

		this.startTime = entries.isEmpty() ? 0L : entries.get(0).timestamp;

		long endTime = entries.isEmpty() ? 0L : entries.get(entries.size() - 1).timestamp;

		this.duration = Math.max(0L, endTime - this.startTime);

		this.finalStatus = call.getFinalStatus();

		this.active = active;

		this.call = detailed ? call : null;
	}

	public final boolean needsAttention()
	{
		return this.finalStatus != null || this.active;
	}
}
