/*
 * Common type of the selector callbacks that ChannelRegistrar dispatches to: AcceptHandler,
 * ConnectHandler and ReadyHandler.
 */
package unnamed;

public interface ChannelHandler
{
}
