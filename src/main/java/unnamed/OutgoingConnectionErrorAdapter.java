/*
 * Routes any reported error to onConnectFailed on this connection's handler, passing the
 * connection so the failed attempt can be identified.
 */
package unnamed;

public final class OutgoingConnectionErrorAdapter implements ErrorListener
{
    private OutgoingConnection connection;

    public OutgoingConnectionErrorAdapter(OutgoingConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public final void onError(Exception e)
    {
        connection.handler.onConnectFailed(connection, e);
    }
}
