/*
 * A task whose run method may throw IOException, which callers must handle.
 */
package unnamed;

import java.io.IOException;

interface IoTask {
    void run() throws IOException;
}
