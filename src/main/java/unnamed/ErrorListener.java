/*
 * Receives an exception on behalf of whatever the listener was created for.
 */
package unnamed;

public interface ErrorListener
{
    void onError(Exception e);
}
