/*
 * Immutable pairing of one dialog flow with a member list; the constructor stores the list
 * reference as given.
 */
package unnamed;

import java.util.List;

final class DialogGroup {
    final CallFlow2 dialog;
    final List<CapturedSipMessage> members;

    DialogGroup(CallFlow2 dialog, List<CapturedSipMessage> members) {
        this.dialog = dialog;
        this.members = members;
    }
}
