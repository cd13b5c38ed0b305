package unnamed;

/**
 * Which part of a message a variable command extracts: the message body, or the
 * host and port of the remote peer.
 * 
 * <p>The selectors mirror the {@code (SDP)} and {@code (REMOTE_IP_PORT)} markers written after the
 * variable name in a scenario file (for example {@code ext_ip=save(REMOTE_IP_PORT)}).
 */
public enum VariableTarget {

	/** Extract the remote host and port as {@code host:port}. */
	REMOTE,

	/** Extract the message body (SDP) into the variable. */
	SDP

}
