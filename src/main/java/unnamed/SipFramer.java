/*
 * Splits a byte stream into whole SIP messages. Each call appends the new bytes to an internal
 * array, skips line breaks before a message, finds the blank line that ends the headers and adds
 * the Content-Length to get the full size. It returns one copied message, or null when more bytes
 * are needed. Bytes past the returned message stay buffered for the next call, and messages whose
 * first line is not SIP are dropped.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class SipFramer implements MessageFramer
{
    /**
     * Caps both an unterminated header block and a whole message at 100 KiB; going past either
     * throws IOException.
     */
    private final int maxBufferSize = 100 * 1024;
    private byte[] data = new byte[4096];
    /**
     * Count of bytes in data that belong to messages not yet returned; they always start at index
     * 0.
     */
    private int bufferedLength = 0;

    @Override
    public final ByteBuffer extractMessage(ByteBuffer message) throws IOException
    {
        int incomingSize = message.remaining();

        // The buffer grows so that it can accommodate the new bytes
        if (bufferedLength + incomingSize > data.length)
        {
            // Example: with 4096 bytes of space, 4000 held and 200 arriving, the array doubles to
            // 8192. With nothing held and 10000 bytes arriving, it grows to 10000 instead.
            data = Arrays.copyOf(data, Math.max(data.length << 1, bufferedLength + incomingSize));
        }

        // Append the new bytes to the buffer
        message.get(data, bufferedLength, incomingSize);
        bufferedLength += incomingSize;

        // The loop repeats only after a non-SIP message is dropped, to look for the next message
        // in what remains.
        while (true)
        {
            // We trim the CR and LF bytes from the head
            int trimIndex = 0;

            while (true)
            {
                if (bufferedLength > trimIndex)
                {
                    if (data[trimIndex] == '\r' || data[trimIndex] == '\n')
                    {
                        trimIndex++;
                        continue;
                    }
                }

                break;
            }

            discard(trimIndex);

            // The end of the headers: the offset just after the blank line
            int terminator = locateTerminator();

            if (terminator < 0)
            {
                // We check that the unterminated message isn't larger than what it can be
                if (bufferedLength > maxBufferSize)
                {
                    throw new IOException("No end of the SIP headers in " + bufferedLength + " bytes. Maximum size allowed: " + maxBufferSize + " bytes.");
                }

                // The partial bytes stay buffered, and the next call appends to them.
                return null;
            }

            // ISO-8859-1 maps each byte to one char, so offsets in head equal byte offsets in
            // data.
            String head = new String(data, 0, terminator, StandardCharsets.ISO_8859_1);

            // The length of the whole message: headers and body
            int length;
            long total = (long) terminator + contentLength(head);

            // If the length of the message is larger than the maximum size, we throw an exception
            if (total > maxBufferSize)
            {
                throw new IOException("SIP message of " + total + " bytes. Maximum size allowed: " + maxBufferSize + " bytes.");
            }

            length = (int) total;

            if (bufferedLength < length)
            {
                // The body is not complete yet. Nothing is removed, and the header block is parsed
                // again on the next call.
                return null;
            }

            // A copy is returned, since later calls shift and overwrite data.
            byte[]  messageBytes = Arrays.copyOf(data, length);
            int     messageSize = messageBytes.length;

            // The message is removed from the buffer
            discard(messageSize);

            // A message whose first line is neither a SIP request nor a SIP response is discarded
            String sipHeader = firstLine(head).trim().toLowerCase(Locale.ROOT);
            // A request line ends with SIP/2.0 and a status line starts with it.
            boolean isSip = sipHeader.startsWith("sip/2.0")
                    || sipHeader.startsWith("sips/2.0")
                    || sipHeader.endsWith("sip/2.0")
                    || sipHeader.endsWith("sips/2.0");

            if (isSip)
            {
                return ByteBuffer.wrap(messageBytes);
            }

            SipLogger.logWarning("Dropped " + messageSize + " received bytes that are not a SIP message: " + firstLine(head));
        }
    }

    // We remove the data from the buffer
    private void discard(int length)
    {
        // Shifts the remaining bytes to the front, keeping them at index 0.
        System.arraycopy(data, length, data, 0, bufferedLength - length);
        bufferedLength -= length;
    }

    // We look for an LF followed by LF or CRLF, so that bare LF line breaks are accepted too
    private int locateTerminator()
    {
        // Example: in "A\r\n\r\n" the LF at index 2 is followed by CRLF, so 5, the whole length,
        // is returned. With only "A\r\n\r" held the third byte is missing, and -1 asks for more.
        int i = 0;

        while (i < bufferedLength)
        {
            // If there is an LF
            if (data[i] == '\n')
            {
                // If there is a second LF
                if (i + 1 < bufferedLength && data[i + 1] == '\n')
                {
                    return i + 2;
                }

                // If is CR and then LF
                if (i + 2 < bufferedLength && data[i + 1] == '\r' && data[i + 2] == '\n')
                {
                    return i + 3;
                }
            }

            i++;
        }

        return -1;
    }

    // We search for the Content-Length header (or its compact form "l"), which tells how long the body is
    private static int contentLength(String head) throws IOException
    {
        // Lines may end with CRLF or a bare LF. Header names are compared case-insensitively, and
        // the first matching header decides.
        String[] lines = head.split("\r?\n");

        for (String line : lines)
        {
            int colon = line.indexOf(':');

            if (colon > 0)
            {
                String header = line.substring(0, colon)
                        .trim().toLowerCase(Locale.ROOT);

                if (header.equals("content-length") || header.equals("l"))
                {
                    String value = line.substring(colon + 1).trim();

                    try
                    {
                        int length = Integer.parseInt(value);
                        if (length >= 0)
                        {
                            return length;
                        }
                    }

                    catch (NumberFormatException ignored)
                    {
                        // Invalid value of the header
                    }

                    // A negative or non-numeric value leaves the message length unknown, so the
                    // exception reaches the caller of extractMessage.
                    throw new IOException("Invalid Content-Length in a received SIP message: '" + value + "'");
                }
            }
        }

        // No header means no body: the message ends at the blank line.
        return 0;
    }

    private static String firstLine(String head)
    {
        // Takes the text up to the first LF, trimmed to drop the CR. It is used to check the start
        // line and in the drop warning.
        int lf = head.indexOf('\n');
        return ((lf < 0) ? head : head.substring(0, lf)).trim();
    }
}
