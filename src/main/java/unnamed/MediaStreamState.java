/*
 * Mutable state of one media stream: codecs, direction (sendrecv by default), rtcp-mux, extra
 * attributes, SSRCs and local hold.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class MediaStreamState {
    List codecs = new ArrayList();
    String direction = "sendrecv";
    boolean rtcpMux;
    List extraAttributes = new ArrayList();
    List ssrcs = new ArrayList();
    boolean holdLocal;
}
