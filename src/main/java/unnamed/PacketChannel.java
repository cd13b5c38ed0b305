/*
 * Read readiness pulls bytes through the transport into the SipFramer, and each complete SIP
 * message goes to the handler. Write readiness drains the buffer that queueForWrite fills. Reading
 * is re-armed only after every framed message is delivered. A failure on either path is reported
 * to the handler and closes the transport.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

// The role of the PacketChannel is as an intermediary between the selector loop and the handler
public final class PacketChannel implements ReadinessListener, ReadyHandler
{
    /**
     * A zero-length input lets the framer be asked for messages it already holds without adding
     * any bytes.
     */
    private final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer = null;
    /**
     * Equal to writeBuffer's capacity. The write buffer is empty when it has no bytes remaining: a
     * fresh buffer and one reset after a full write both have a limit of 0.
     */
    private final int maxBufferSize = 102400;

    public final SecureTransport transport;
    private final TlsTransport handler;
    private final SipFramer framer;

    public PacketChannel(SocketChannel socketChannel, TlsSessionFactory factory, ChannelRegistrar selector, SipFramer framer, TlsTransport handler) throws IOException
    {
        this.framer = framer;
        this.transport = factory.create(socketChannel, selector, this);
        this.handler = handler;
        this.readBuffer = ByteBuffer.allocate(64 * 1024);
        this.writeBuffer = ByteBuffer.allocate(100 * 1024);
        this.writeBuffer.limit(0);
    }

    private void deliverMessages(ByteBuffer message1) throws IOException
    {
        ByteBuffer message;

        // The first message comes from new bytes; later ones come from bytes the framer already
        // buffered, until it returns null. A handler exception is logged and skipped, so the
        // remaining messages still arrive.
        for (message = message1; message != null; message = this.framer.extractMessage(emptyBuffer))
        {
            try
            {
                this.handler.onMessage(this, message);
            }
            catch (RuntimeException e)
            {
                SipLogger.logErrorWithCause("A message received on the TLS connection " + this + " could not be processed", e);
            }
        }

        // Reading is requested again only now, after every complete message has been handed over,
        // even when there was none.
        this.transport.enableRead();
    }

    public final void queueForWrite(ByteBuffer outMessageBuffer)
    {
        synchronized (writeBuffer)
        {
            // Example: an empty buffer takes 500 bytes at offset 0, leaving limit 500 after flip.
            // A further 300 bytes go through the else branch at position 500 and leave limit 800.
            int start = 0;
            if (!this.writeBuffer.hasRemaining())
            {
                // A message that does not fit is dropped without notice to the caller. Its size is
                // taken from its limit, so it is expected to be at position 0.
                if (outMessageBuffer.limit() > this.maxBufferSize)
                {
                    return;
                }

                this.writeBuffer.clear();
            }

            else
            {
                if (this.writeBuffer.limit() + outMessageBuffer.limit() > this.maxBufferSize)
                {
                    return;
                }

                start = this.writeBuffer.position();
                this.writeBuffer.position(this.writeBuffer.limit());
                this.writeBuffer.limit(this.maxBufferSize);
            }

            this.writeBuffer.put(outMessageBuffer);
            // Nothing asks for write readiness here; the bytes wait until onWriteReady runs.
            this.writeBuffer.flip();
            this.writeBuffer.position(start);
        }
    }

    private void close()
    {
        try
        {
            transport.close();
        }

        catch (IOException e)
        {
            SipLogger.logWarning("PacketChannel.close(): ");
            SipLogger.logException(e);
        }
    }

    @Override
    public final void onReadReady()
    {
        try
        {
            int read = transport.read(readBuffer);

            if (read == -1)
            {
                SipLogger.logWarning("End of stream!?");
                close();
                handler.onClosed(this);
                return;
            }
            if (read == 0)
            {
                transport.enableRead();
                return;
            }

            readBuffer.flip();
            ByteBuffer message = framer.extractMessage(readBuffer);
            // Clearing loses nothing, because extractMessage copies every remaining byte into the
            // framer's own array.
            readBuffer.clear();
            deliverMessages(message);
        }
        catch (IOException | RuntimeException e)
        {
            // A framing error, such as an oversized message or a bad Content-Length, arrives here
            // as an IOException and also ends the connection.
            SipLogger.logException(e);
            handler.onError(this, e);
            close();
        }
    }

    @Override
    public final void onWriteReady()
    {
        try
        {
            synchronized (writeBuffer)
            {
                transport.write(writeBuffer);

                // After a partial write the rest stays in writeBuffer, and another write-ready
                // callback is requested.
                if (writeBuffer.hasRemaining())
                {
                    transport.enableWrite();
                }
                else
                {
                    // onSent gets the drained buffer before its limit is reset to 0, which
                    // queueForWrite reads as empty.
                    handler.onSent(this, writeBuffer);
                    writeBuffer.limit(0);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            SipLogger.logException(e);
            close();
            handler.onError(this, e);
        }
    }

    public final void processBuffered() throws IOException
    {
        // Delivers messages already held by the framer without reading, and re-arms reading as a
        // normal pass does.
        ByteBuffer message = framer.extractMessage(emptyBuffer);
        deliverMessages(message);
    }

    @Override
    public final String toString()
    {
        // Shows the local port, which requires the transport to be a SocketTransport.
        return Integer.toString(((SocketTransport)transport).socketChannel.socket().getLocalPort());
    }
}
