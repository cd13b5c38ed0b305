package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
* A global registry of the calls shown in the final report: completed flows
* are registered here, and the report builder takes a snapshot.
 */
public final class CallFlowRegistry
{
	//overall limit to the report lines without detail
	private static final int MAX_RECORDS = 5000;

	//how many last calls are kept
	private static final int RECENT_CALLS = 20;

	//=== the detail limits, separately for the calls that did not reach a successful end and for the successful ones
	private static volatile int maxDetailedFailed = 20;
	private static volatile int maxDetailedPassed = 5;

	private static final List<CallRecord> records = new ArrayList<>();

	private static long dropped = 0L;

	private static long primaryTotal = 0L;
	private static long secondaryTotal = 0L;

	private static int detailedPrimary = 0;
	private static int detailedSecondary = 0;

	//the last registered calls, oldest first
	private static final java.util.ArrayDeque<CallFlow> recent = new java.util.ArrayDeque<>();

	//the first registered flow that did not reach a successful end
	private static CallFlow firstUnfinished = null;

	/**
	* Sets the detail limits for the registrations (0 means no detail).
	 */
	public static void setLimits(int aDetailedFailed, int aDetailedPassed)
	{
		maxDetailedFailed = Math.max(0, aDetailedFailed);
		maxDetailedPassed = Math.max(0, aDetailedPassed);
	}

	public static int getMaxDetailedFailed()
	{
		return maxDetailedFailed;
	}

	public static int getMaxDetailedPassed()
	{
		return maxDetailedPassed;
	}

	/**
	* Resets the registry.
	 */
	public static synchronized void reset()
	{
		records.clear();

		dropped = 0L;
		primaryTotal = 0L;
		secondaryTotal = 0L;
		detailedPrimary = 0;
		detailedSecondary = 0;

		recent.clear();

		firstUnfinished = null;
	}

	/**
	* The records of the current period: the registered calls, plus the given
	* not-yet-registered flows as active ones, chronologically. The flows with
	* only notes stay out. The registry is left untouched.
	 */
	public static synchronized Report snapshot(Collection<CallFlow> alsoInclude)
	{
		List<CallRecord> result = new ArrayList<>(records);

		//the given flows are counted in local copies
		long primary = primaryTotal;

		int detailPrimary = detailedPrimary;

		if (alsoInclude != null)
		{
			for (CallFlow call : alsoInclude)
			{
				if (call == null || call.hasOnlyNotes())
				{
					continue;
				}

				primary++;

				boolean detailed = detailPrimary < maxDetailedFailed;

				if (detailed)
				{
					detailPrimary++;
				}

				result.add(new CallRecord(call, true, detailed));
			}
		}

		result.sort(java.util.Comparator.comparingLong(a -> a.startTime));

		return new Report(result, dropped, primary, secondaryTotal, detailPrimary, detailedSecondary);
	}

	/**
	* Registers a call, unless markCompleted refuses it or it has only notes.
	 */
	public static synchronized void record(CallFlow call)
	{
		if (call == null || ! call.markCompleted())
		{
			return;
		}

		if (call.hasOnlyNotes())
		{
			return;
		}

		//remember the first failed call
		if (CallFlowRegistry.firstUnfinished == null && call.getFinalStatus() != null)
		{
			CallFlowRegistry.firstUnfinished = call;
		}

		boolean primary;

		primary = call.getFinalStatus() != null;

		boolean detailed = primary ? detailedPrimary < maxDetailedFailed : detailedSecondary < maxDetailedPassed;

		if (primary)
		{
			primaryTotal++;

			if (detailed)
			{
				detailedPrimary++;
			}
		}
		else
		{
			secondaryTotal++;

			if (detailed)
			{
				detailedSecondary++;
			}
		}

		//above MAX_RECORDS only the calls selected for the detailed export are kept
		if (records.size() < MAX_RECORDS || detailed)
		{
			records.add(new CallRecord(call, false, detailed));
		}
		else
		{
			CallFlowRegistry.dropped++;
		}

		CallFlowRegistry.recent.addLast(call);

		while (CallFlowRegistry.recent.size() > RECENT_CALLS)
		{
			CallFlowRegistry.recent.removeFirst();
		}
	}

	/**
	* The first registered flow that did not reach a successful end (or null).
	 */
	public static synchronized CallFlow firstUnfinished()
	{
		return CallFlowRegistry.firstUnfinished;
	}

	/**
	* The last registered calls, newest first.
	 */
	public static synchronized List<CallFlow> recentCalls()
	{
		List<CallFlow> result = new ArrayList<>(CallFlowRegistry.recent);

		Collections.reverse(result);

		return result;
	}

	/**
	* The call to show: the first failed call, then the first given active one,
	* then the last registered one. Null when there is none.
	 */
	public static synchronized CallFlow mostRelevant(Collection<CallFlow> activeCalls)
	{
		if (CallFlowRegistry.firstUnfinished != null)
		{
			return CallFlowRegistry.firstUnfinished;
		}

		if (activeCalls != null)
		{
			for (CallFlow call : activeCalls)
			{
				if (call != null && ! call.hasOnlyNotes())
				{
					return call;
				}
			}
		}

		return CallFlowRegistry.recent.isEmpty() ? null : CallFlowRegistry.recent.peekLast();
	}

	/**
	* Describes which kind of call was chosen.
	 */
	public static String describeCall(CallFlow call)
	{
		if (call == null)
		{
			return "";
		}

		if (call.getFinalStatus() != null)
		{
			return "the first call that did not reach the end of the scenario";
		}

		if (call.isCompleted())
		{
			return "the last call that ended";
		}

		return "a call that was still active at the end";
	}
}
