/*
 * An IOException subtype that carries only a message string.
 */
package unnamed;

import java.io.IOException;

public final class SdpParseException extends IOException {

    public SdpParseException(String msg) {
        super(msg);
    }

}
