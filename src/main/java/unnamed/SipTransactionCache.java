/*
 * The responses a call has sent, keyed by the CSeq of the request they answer, so that a request
 * that comes again is answered with the same response, also for a while after the call ended
 * (CallDatabase.findRecent). The ACKs it has sent are kept by the final response they acknowledge,
 * so that a copy of that response is acknowledged again.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class SipTransactionCache extends ConcurrentHashMap<String, String> {
}
