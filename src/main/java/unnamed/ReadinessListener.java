/*
 * Callbacks for when a channel can be read or written.
 */
package unnamed;

public interface ReadinessListener {

    void onReadReady();

    void onWriteReady();
}
