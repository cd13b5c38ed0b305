/*
 * track receives each request or response with its CSeq header, media state and whether its body
 * is an offer. It keeps a single pending offer or answer and returns that earlier media state once
 * the opposite side arrives; otherwise it returns null. Synchronization keeps that pending state
 * consistent across callers.
 */
package unnamed;

/**
 * Pairs the media state of an offer with its answer across INVITE, UPDATE and PRACK
 * requests and their responses.
 */
public final class ProvisionalResponseTracker {
    private MediaStreamState pendingTransaction;
    private boolean pendingIsOffer;
    private boolean responseSent;
    private String lastTag;

    final synchronized MediaStreamState track(String head, String cseqHeader, MediaStreamState media,
                                              boolean isOffer) {
        String[] cseqParts = SipSdpChecker.splitWords(cseqHeader);
        // The tag is the first word of the CSeq header; a response pairs only with a pending
        // request carrying the same tag.
        String tag = cseqParts.length == 0 ? "" : cseqParts[0];
        boolean isResponse = head.startsWith("");
        String method = isResponse ? SipSdpChecker.cseqMethod(cseqHeader) : SipSdpChecker.requestMethod(head);
        if (isResponse) {
            int code = SipSdpChecker.statusCode(head);
            // Only 1xx and 2xx responses are considered; any other response returns null and
            // leaves the pending state as it was.
            if (code < 100 || code >= 300) {
                return null;
            }
            if (!"INVITE".equals(method) && !"UPDATE".equals(method) && !"PRACK".equals(method)) {
                return null;
            }
            // A response of the opposite role with the same tag resolves a pending request that
            // has not met a response yet. For example, an INVITE offer followed by a reliable
            // provisional answer with the same CSeq number returns the INVITE's media. Otherwise
            // the response becomes the new pending item, marked as sent.
            if (pendingTransaction != null && !responseSent && pendingIsOffer != isOffer && tag.equals(lastTag)) {
                return pendingTransaction;
            }
            pendingTransaction = media;
            pendingIsOffer = isOffer;
            responseSent = true;
            lastTag = tag;
            return null;
        }
        boolean acknowledges = "".equals(method) || "PRACK".equals(method);
        // A request resolves a pending response only when it acknowledges and has the opposite
        // role; the tag is not compared here, and the pending item is cleared.
        if (pendingTransaction != null && responseSent && pendingIsOffer != isOffer && acknowledges) {
            MediaStreamState resolved = pendingTransaction;
            pendingTransaction = null;
            return resolved;
        }
        // Any other INVITE, UPDATE or PRACK replaces the pending item and waits for a response.
        if ("INVITE".equals(method) || "UPDATE".equals(method) || "PRACK".equals(method)) {
            pendingTransaction = media;
            pendingIsOffer = isOffer;
            responseSent = false;
            lastTag = tag;
        }
        return null;
    }
}
