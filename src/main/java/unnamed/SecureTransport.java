/*
 * TLS over a non-blocking socket channel, through an SSLEngine. The handshake is driven by read,
 * so its failures reach the PacketChannel like any read failure and close the connection; a
 * readiness event during the handshake is therefore passed on as read readiness. Once the
 * handshake is done, read hands out the decrypted bytes, and write encrypts and sends what the
 * PacketChannel queued; flush and enableWrite ask for write readiness to send it. interestOps
 * holds the operations this transport waits for, which the registrar is given on every change.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public final class SecureTransport extends SocketTransport
{
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    /**
     * Received bytes not yet decrypted, in write mode.
     */
    private ByteBuffer netIn;
    /**
     * Decrypted bytes not yet read, in write mode.
     */
    private ByteBuffer appIn;
    /**
     * Encrypted bytes not yet sent, in read mode.
     */
    private ByteBuffer netOut;
    /**
     * Set while the PacketChannel has queued bytes that wait for write readiness.
     */
    private boolean writeRequested;

    public volatile boolean handshakeInProgress;
    public int interestOps;

    public SecureTransport(ChannelRegistrar selector, SocketChannel socketChannel, PacketChannel packetChannel, SSLEngine engine) throws IOException
    {
        super(selector, socketChannel, packetChannel);
        this.engine = engine;
        this.netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        this.appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        this.netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        this.netOut.flip();
        socketChannel.configureBlocking(false);
        engine.beginHandshake();
        this.handshakeInProgress = true;
        // The client speaks first, so it waits for write readiness to send its hello.
        this.interestOps = engine.getUseClientMode() ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ;
        selector.register(socketChannel, this.interestOps, this, exception -> SipLogger.logException(exception));
    }

    @Override
    public final void onReadReady()
    {
        synchronized (this)
        {
            this.interestOps &= ~SelectionKey.OP_READ;
        }
        this.packetChannel.onReadReady();
    }

    @Override
    public final void onWriteReady()
    {
        boolean deliver;
        synchronized (this)
        {
            this.interestOps &= ~SelectionKey.OP_WRITE;
            if (this.handshakeInProgress)
            {
                deliver = false;
            }
            else
            {
                try
                {
                    if (!flushNet())
                    {
                        this.interestOps |= SelectionKey.OP_WRITE;
                        this.selector.setInterestOps(this.socketChannel, this.interestOps);
                        return;
                    }
                }
                catch (IOException exception)
                {
                    // A later message to the peer finds the channel closed and connects again.
                    SipLogger.logWarning("TLS connection " + this.packetChannel + " failed: " + exception);
                    try
                    {
                        this.socketChannel.close();
                    }
                    catch (IOException ignore)
                    {
                    }
                    return;
                }
                deliver = this.writeRequested;
                this.writeRequested = false;
            }
        }
        if (this.handshakeInProgress)
        {
            // The handshake goes on in read.
            this.packetChannel.onReadReady();
        }
        else if (deliver)
        {
            this.packetChannel.onWriteReady();
        }
    }

    @Override
    public final synchronized void enableRead() throws IOException
    {
        this.interestOps |= SelectionKey.OP_READ;
        this.selector.setInterestOps(this.socketChannel, this.interestOps);
    }

    @Override
    public final synchronized void enableWrite()
    {
        this.writeRequested = true;
        this.interestOps |= SelectionKey.OP_WRITE;
        try
        {
            this.selector.setInterestOps(this.socketChannel, this.interestOps);
        }
        catch (IOException exception)
        {
            SipLogger.logFine("No write readiness for the closed TLS connection " + this.packetChannel);
        }
    }

    /**
     * Sends the encrypted bytes still waiting and marks the queued messages for the next write
     * readiness; the caller hands interestOps to the registrar.
     */
    public final synchronized void flush() throws IOException
    {
        flushNet();
        this.writeRequested = true;
        this.interestOps |= SelectionKey.OP_WRITE;
    }

    @Override
    public final synchronized int read(ByteBuffer buffer) throws IOException
    {
        if (this.handshakeInProgress)
        {
            if (!handshake())
            {
                return 0;
            }
            if (this.writeRequested)
            {
                this.interestOps |= SelectionKey.OP_WRITE;
            }
        }
        int count = this.socketChannel.read(this.netIn);
        this.netIn.flip();
        while (this.netIn.hasRemaining())
        {
            SSLEngineResult result = this.engine.unwrap(this.netIn, this.appIn);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
            {
                this.appIn = enlarge(this.appIn, this.engine.getSession().getApplicationBufferSize());
            }
            else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
            {
                break;
            }
            else if (result.getStatus() == SSLEngineResult.Status.CLOSED)
            {
                count = -1;
                break;
            }
            runTasks();
            if (result.bytesConsumed() == 0 && result.bytesProduced() == 0)
            {
                break;
            }
        }
        this.netIn.compact();
        if (this.netIn.position() == this.netIn.capacity())
        {
            this.netIn = enlarge(this.netIn, this.engine.getSession().getPacketBufferSize());
        }
        if (this.appIn.position() == 0)
        {
            return count < 0 ? -1 : 0;
        }
        this.appIn.flip();
        int length = Math.min(this.appIn.remaining(), buffer.remaining());
        ByteBuffer part = this.appIn.duplicate();
        part.limit(part.position() + length);
        buffer.put(part);
        this.appIn.position(this.appIn.position() + length);
        this.appIn.compact();
        return length;
    }

    @Override
    public final synchronized int write(ByteBuffer buffer) throws SSLException
    {
        int consumed = 0;
        try
        {
            if (!flushNet())
            {
                return 0;
            }
            while (buffer.hasRemaining())
            {
                this.netOut.clear();
                SSLEngineResult result = this.engine.wrap(buffer, this.netOut);
                this.netOut.flip();
                consumed += result.bytesConsumed();
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                {
                    this.netOut = enlarge(this.netOut, this.engine.getSession().getPacketBufferSize());
                    this.netOut.flip();
                }
                else if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                {
                    throw new SSLException("The TLS connection is closed");
                }
                else if (!flushNet())
                {
                    break;
                }
            }
            if (this.netOut.hasRemaining())
            {
                // The rest goes out at the next write readiness.
                this.interestOps |= SelectionKey.OP_WRITE;
                this.selector.setInterestOps(this.socketChannel, this.interestOps);
            }
        }
        catch (SSLException exception)
        {
            throw exception;
        }
        catch (IOException exception)
        {
            throw new SSLException(exception.getMessage(), exception);
        }
        return consumed;
    }

    @Override
    public final void close() throws IOException
    {
        try
        {
            synchronized (this)
            {
                this.engine.closeOutbound();
                if (!this.handshakeInProgress && this.socketChannel.isOpen())
                {
                    // Sends the close_notify when the socket takes it at once.
                    this.netOut.clear();
                    this.engine.wrap(EMPTY, this.netOut);
                    this.netOut.flip();
                    flushNet();
                }
            }
        }
        catch (IOException ignore)
        {
        }
        finally
        {
            this.socketChannel.close();
        }
    }

    /**
     * Carries the handshake on as far as the socket allows; true once it is done.
     */
    private boolean handshake() throws IOException
    {
        while (true)
        {
            switch (this.engine.getHandshakeStatus())
            {
            case NEED_TASK:
                runTasks();
                break;
            case NEED_WRAP:
                if (!flushNet())
                {
                    this.interestOps |= SelectionKey.OP_WRITE;
                    return false;
                }
                this.netOut.clear();
                SSLEngineResult wrapped = this.engine.wrap(EMPTY, this.netOut);
                this.netOut.flip();
                if (wrapped.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                {
                    this.netOut = enlarge(this.netOut, this.engine.getSession().getPacketBufferSize());
                    this.netOut.flip();
                }
                else if (wrapped.getStatus() == SSLEngineResult.Status.CLOSED)
                {
                    throw new SSLHandshakeException("The TLS handshake was closed");
                }
                if (!flushNet())
                {
                    this.interestOps |= SelectionKey.OP_WRITE;
                    return false;
                }
                break;
            case NEED_UNWRAP:
            case NEED_UNWRAP_AGAIN:
                this.netIn.flip();
                SSLEngineResult unwrapped = this.engine.unwrap(this.netIn, this.appIn);
                this.netIn.compact();
                if (unwrapped.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                {
                    if (this.netIn.position() == this.netIn.capacity())
                    {
                        this.netIn = enlarge(this.netIn, this.engine.getSession().getPacketBufferSize());
                    }
                    int count = this.socketChannel.read(this.netIn);
                    if (count < 0)
                    {
                        throw new SSLHandshakeException("The connection was closed during the TLS handshake");
                    }
                    if (count == 0)
                    {
                        return false;
                    }
                }
                else if (unwrapped.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
                {
                    this.appIn = enlarge(this.appIn, this.engine.getSession().getApplicationBufferSize());
                }
                else if (unwrapped.getStatus() == SSLEngineResult.Status.CLOSED)
                {
                    throw new SSLHandshakeException("The TLS handshake was closed");
                }
                break;
            default:
                this.handshakeInProgress = false;
                return true;
            }
        }
    }

    private void runTasks()
    {
        Runnable task;
        while ((task = this.engine.getDelegatedTask()) != null)
        {
            task.run();
        }
    }

    /**
     * Writes the waiting encrypted bytes; false while some are left for the next write readiness.
     */
    private boolean flushNet() throws IOException
    {
        while (this.netOut.hasRemaining())
        {
            if (this.socketChannel.write(this.netOut) == 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A buffer of at least the given size more, with the contents of the old one, in write mode.
     */
    private static ByteBuffer enlarge(ByteBuffer buffer, int size)
    {
        ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() + size);
        buffer.flip();
        larger.put(buffer);
        return larger;
    }
}
