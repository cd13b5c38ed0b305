/*
 * Turns a generic error into onAcceptFailed on the port's own handler, passing the port along.
 */
package unnamed;

public final class ListenPortErrorAdapter implements ErrorListener
{
    private ListenPort port;

    public ListenPortErrorAdapter(ListenPort port)
    {
        this.port = port;
    }

    @Override
    public final void onError(Exception e)
    {
        port.handler.onAcceptFailed(port, e);
    }
}
