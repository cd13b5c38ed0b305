/*
 * Makes the scenario text area editable with a visible caret while it has focus. On a permanent
 * focus loss it commits the text, then hides the caret and makes the area read-only again.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class TextAreaFocusListener extends FocusAdapter {
   private ScenarioTextPanel panel;

   TextAreaFocusListener(ScenarioTextPanel panel) {
      this.panel = panel;
   }

   public final void focusGained(FocusEvent event) {
      ScenarioTextPanel panel;
      (panel = this.panel).textArea.setEditable(true);
      panel.textArea.getCaret().setVisible(true);
   }

   public final void focusLost(FocusEvent event) {
      ScenarioTextPanel panel = this.panel;
      FocusEvent evt = event;
      ScenarioTextPanel textPanel = panel;
      // Temporary losses, such as switching windows, are ignored, so the edit stays open.
      if (!evt.isTemporary()) {
         textPanel.commitText();
         textPanel.textArea.getCaret().setVisible(false);
         textPanel.textArea.setEditable(false);
      }
   }
}
