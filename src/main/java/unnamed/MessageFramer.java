/*
 * Extracts whole messages from bytes that arrive in pieces.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MessageFramer {

    ByteBuffer extractMessage(ByteBuffer input) throws IOException;
}
