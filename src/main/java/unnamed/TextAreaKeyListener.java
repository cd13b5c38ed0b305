/*
 * Passes each typed key to ScenarioTextPanel.handleKeyTyped, which marks the owner as editing and
 * possibly dirty.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class TextAreaKeyListener extends KeyAdapter {
   private ScenarioTextPanel panel;

   TextAreaKeyListener(ScenarioTextPanel panel) {
      this.panel = panel;
   }

   public final void keyTyped(KeyEvent event) {
      this.panel.handleKeyTyped(event);
   }
}
