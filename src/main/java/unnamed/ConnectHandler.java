/*
 * Selector callback for a channel whose pending connect can be completed.
 */
package unnamed;

public interface ConnectHandler extends ChannelHandler
{
    void onConnectReady();
}
