/*
 * The selector loop of the TLS transport, on a daemon thread of its own. Registrations and
 * interest changes from any thread are queued and carried out by the loop before its next select,
 * so every selector update happens on the loop's thread. Readiness is one-shot: the operations
 * that fired are taken out of the key's interest set before the handler runs, and the handler
 * asks for them again (ListenPort after an accept, SecureTransport through enableRead and
 * enableWrite, RtpDatagramHandler after reading). An exception from a handler goes to the error
 * listener the channel was registered with.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChannelRegistrar
{
    private final Selector selector;
    private final List<Runnable> pendingChanges = new ArrayList<>();
    private volatile boolean stopped;

    /**
     * The handler of a channel and the listener of its errors, attached to its key.
     */
    private static final class Registration
    {
        final ChannelHandler handler;
        final ErrorListener errors;

        Registration(ChannelHandler handler, ErrorListener errors)
        {
            this.handler = handler;
            this.errors = errors;
        }
    }

    public ChannelRegistrar() throws IOException
    {
        this.selector = Selector.open();
        Thread thread = new Thread(this::run, "TLS selector");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers the channel, made non-blocking, for the operations; a later registration of the
     * same channel replaces its operations and handler.
     */
    public final void register(SelectableChannel channel, int ops, ChannelHandler handler, ErrorListener errors)
    {
        queue(() ->
        {
            try
            {
                channel.configureBlocking(false);
                channel.register(this.selector, ops, new Registration(handler, errors));
            }
            catch (IOException | CancelledKeyException exception)
            {
                errors.onError(exception);
            }
        });
    }

    /**
     * Asks again for the operations on a channel already registered.
     */
    public final void register(SelectableChannel channel, int ops) throws IOException
    {
        checkOpen(channel);
        queue(() ->
        {
            SelectionKey key = channel.keyFor(this.selector);
            if (key != null && key.isValid())
            {
                key.interestOps(key.interestOps() | ops);
            }
        });
    }

    /**
     * Sets the operations a registered channel waits for.
     */
    public final void setInterestOps(SelectableChannel channel, int ops) throws IOException
    {
        checkOpen(channel);
        queue(() ->
        {
            SelectionKey key = channel.keyFor(this.selector);
            if (key != null && key.isValid())
            {
                key.interestOps(ops);
            }
        });
    }

    /**
     * Ends the loop, which then closes the selector; the channels stay open.
     */
    public final void shutdown()
    {
        this.stopped = true;
        this.selector.wakeup();
    }

    private static void checkOpen(SelectableChannel channel) throws ClosedChannelException
    {
        if (!channel.isOpen())
        {
            throw new ClosedChannelException();
        }
    }

    private void queue(Runnable change)
    {
        synchronized (this.pendingChanges)
        {
            this.pendingChanges.add(change);
        }
        this.selector.wakeup();
    }

    private void run()
    {
        try
        {
            while (!this.stopped)
            {
                List<Runnable> changes;
                synchronized (this.pendingChanges)
                {
                    changes = new ArrayList<>(this.pendingChanges);
                    this.pendingChanges.clear();
                }
                for (Runnable change : changes)
                {
                    change.run();
                }
                this.selector.select();
                Iterator<SelectionKey> keys = this.selector.selectedKeys().iterator();
                while (keys.hasNext())
                {
                    SelectionKey key = keys.next();
                    keys.remove();
                    dispatch(key);
                }
            }
        }
        catch (IOException | ClosedSelectorException exception)
        {
            SipLogger.logErrorWithCause("The TLS selector loop stops", exception);
        }
        finally
        {
            try
            {
                this.selector.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }

    private void dispatch(SelectionKey key)
    {
        Registration registration = (Registration) key.attachment();
        try
        {
            if (!key.isValid())
            {
                return;
            }
            int ready = key.readyOps();
            key.interestOps(key.interestOps() & ~ready);
            if ((ready & SelectionKey.OP_ACCEPT) != 0)
            {
                ((AcceptHandler) registration.handler).onAccept();
            }
            if ((ready & SelectionKey.OP_CONNECT) != 0)
            {
                ((ConnectHandler) registration.handler).onConnectReady();
            }
            if ((ready & SelectionKey.OP_READ) != 0)
            {
                ((ReadyHandler) registration.handler).onReadReady();
            }
            if ((ready & SelectionKey.OP_WRITE) != 0 && key.isValid())
            {
                ((ReadyHandler) registration.handler).onWriteReady();
            }
        }
        catch (CancelledKeyException ignore)
        {
            // The channel was closed while its readiness was handled.
        }
        catch (RuntimeException exception)
        {
            registration.errors.onError(exception);
        }
    }
}
