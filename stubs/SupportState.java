/*
 * Stand-in part of the vendor's support-status service (see SupportChecker): the support states.
 */
package unnamed;

public enum SupportState {
	ACTIVE, ENDED, UNKNOWN
}
