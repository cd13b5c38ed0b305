/*
 * Holder for a list of lines, which stays empty unless reassigned.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ExtraLines {

    public List lines = Collections.emptyList();

}
