/*
 * Calls saveCallsPerSec on the owning ScenarioPanel each time the watched component loses focus,
 * temporary losses included.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class RefreshOnFocusLostListener extends FocusAdapter {
   private ScenarioPanel window;

   RefreshOnFocusLostListener(ScenarioPanel window) {
      this.window = window;
   }

   public final void focusLost(FocusEvent event) {
      this.window.saveCallsPerSec();
   }
}
