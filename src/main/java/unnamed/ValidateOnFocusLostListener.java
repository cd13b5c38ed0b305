/*
 * Calls saveMaxConcurrent on the owning ScenarioPanel each time the watched component loses focus,
 * temporary losses included.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ValidateOnFocusLostListener extends FocusAdapter {
   private ScenarioPanel window;

   ValidateOnFocusLostListener(ScenarioPanel window) {
      this.window = window;
   }

   public final void focusLost(FocusEvent event) {
      this.window.saveMaxConcurrent();
   }
}
