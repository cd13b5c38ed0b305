/*
 * Stand-in for the vendor's support-status service, which cannot be reached from here: it knows
 * no support status, so the Help menu offers to buy support and About shows "unknown".
 */
package unnamed;

public final class SupportChecker {

	private static final SupportStatus UNKNOWN = new SupportStatus(SupportState.UNKNOWN, null);

	public static SupportStatus currentStatus() {
		return UNKNOWN;
	}

	public static String statusText() {
		return "unknown";
	}

	/** Nothing to ask: the status stays unknown. */
	public static void refresh() {
	}
}
