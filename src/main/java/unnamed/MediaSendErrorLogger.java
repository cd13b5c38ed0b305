/*
 * Error listener registered with the RTP channels that processPacket opens for sending; it only
 * logs each reported exception.
 */
package unnamed;

/**
 * Logs errors of the RTP channels opened for sending.
 */
final class MediaSendErrorLogger implements ErrorListener
{
    private TlsTransport transport;

    MediaSendErrorLogger(TlsTransport transport)
    {
        this.transport = transport;
    }

    @Override
    public final void onError(Exception exception)
    {
        SipLogger.logException(exception);
    }
}
