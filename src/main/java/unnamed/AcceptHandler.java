/*
 * Selector callback for a listening channel with a connection to accept.
 */
package unnamed;

public interface AcceptHandler extends ChannelHandler
{
    void onAccept();
}
