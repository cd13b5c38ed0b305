/*
 * Stand-in part of the vendor's support-status service (see SupportChecker): a state and the
 * last day of support.
 */
package unnamed;

import java.time.LocalDate;

public final class SupportStatus {
	public final SupportState state;
	public final LocalDate until;

	SupportStatus(SupportState state, LocalDate until) {
		this.state = state;
		this.until = until;
	}
}
