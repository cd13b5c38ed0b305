/*
 * An endpoint, named by a MAC or IP address, with counters filled after parsing. labelCounts
 * counts how often each IP address was seen for it, through merge.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Endpoint {
	public final String address;
	private boolean isMac;
	public final Map<String, Integer> labelCounts = new LinkedHashMap<>();
	public int asSourceCount, asDestCount, flowCount;

	Endpoint(final String address, final boolean isMac) {
		this.address = address; this.isMac = isMac;
	}

	final void count(final String label) {
		labelCounts.merge(label, 1, Integer::sum);
	}
}
