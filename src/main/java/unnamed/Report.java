package unnamed;

import java.util.List;

/**
* A snapshot of the registry: the one-line records, chronologically (active
* calls included), and the per-group totals.
 */
public final class Report
{
	//the one-line lines, chronologically (active calls included)
	public final List<CallRecord> records;

	//registrations refused because of the limit
	public final long dropped;

	//how many calls there are, per group
	public final long primaryTotal;
	public final long secondaryTotal;

	//how many calls are detailed, per group
	public final int detailedPrimary;
	public final int detailedSecondary;

	Report(List<CallRecord> records, long dropped, long primaryTotal, long secondaryTotal, int detailedPrimary, int detailedSecondary)
	{
		this.records = records;
		this.dropped = dropped;
		this.primaryTotal = primaryTotal;
		this.secondaryTotal = secondaryTotal;
		this.detailedPrimary = detailedPrimary;
		this.detailedSecondary = detailedSecondary;
	}
}
