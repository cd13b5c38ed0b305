/*
 * Selector callbacks for a registered channel that is ready to read or write.
 */
package unnamed;

public interface ReadyHandler extends ChannelHandler {

    void onReadReady();

    void onWriteReady();
}
