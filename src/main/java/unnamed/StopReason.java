/*
 * Reasons for stopping: a plain stop, a time-out or a failure.
 */
package unnamed;

public enum StopReason {
  STOPPED,
  TIMED_OUT,
  FAILED
}
