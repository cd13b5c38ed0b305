/*
 * Immutable key for a stream between two endpoint addresses, with a stream id and a direction
 * flag; complete is always true because the only constructor sets it.
 */
package unnamed;

public final class SessionKey {
    public final String callerIp, calleeIp;
    public final long streamId;
    public final boolean reversed;
    public final boolean complete;

    SessionKey(String callerIp, String calleeIp, long streamId, boolean reversed) {
        this.callerIp = callerIp;
        this.calleeIp = calleeIp;
        this.streamId = streamId;
        this.reversed = reversed;
        complete = true;
    }
}
