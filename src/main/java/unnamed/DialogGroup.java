/*
 * Immutable pairing of one dialog flow with a member list; the constructor stores the list
 * reference as given.
 */
package unnamed;

import java.util.List;

final class DialogGroup {
    final CapturedCallFlow dialog;
    final List<CapturedSipMessage> members;

    DialogGroup(CapturedCallFlow dialog, List<CapturedSipMessage> members) {
        this.dialog = dialog;
        this.members = members;
    }
}
