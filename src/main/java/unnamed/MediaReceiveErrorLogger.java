/*
 * Error listener registered with the RTP channels that onIdle opens on a local port; it only logs
 * each reported exception.
 */
package unnamed;

/**
 * Logs errors of the RTP channels opened on a local port.
 */
final class MediaReceiveErrorLogger implements ErrorListener
{
    private TlsTransport transport;

    MediaReceiveErrorLogger(TlsTransport transport)
    {
        this.transport = transport;
    }

    @Override
    public final void onError(Exception exception)
    {
        SipLogger.logException(exception);
    }
}
