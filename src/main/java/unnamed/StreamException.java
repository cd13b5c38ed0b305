/*
 * IOException for stream failures. wrap turns any exception into one, and endOfStreamException
 * builds a marker with endOfStream set, so callers can tell the end of a stream from an error.
 */
package unnamed;

import java.io.IOException;

public final class StreamException extends IOException {

    boolean endOfStream;

    /**
     * Creates a StreamException with the given message.
     *
     * @param message the detail message for further information.
     */
public StreamException(String message) {
    super(message);
}

    /** Turns an exception into a StreamException, keeping its message. A StreamException is
     *  returned as it is. */
public static StreamException wrap(Exception cause) {
        if (cause instanceof StreamException) {
            return (StreamException) cause;
        }
            // Only the message is carried over, not the cause or its stack trace; without a
            // message, the cause's string form is used.
            if (cause.getMessage() != null) {
                return new StreamException(cause.getMessage());
            }
		return  new StreamException(String.valueOf(cause));

}

    public static StreamException endOfStreamException() {
    StreamException marker = new StreamException("end of stream");
    marker.endOfStream = true;
    return marker;
}
}
