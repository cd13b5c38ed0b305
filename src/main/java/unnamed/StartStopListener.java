/*
 * On each action event, redraws the owner scenario's highlight rectangles and refreshes every
 * entry, or, once the scenario is gone, stops the owner's load thread.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

final class StartStopListener implements ActionListener {
   private FormLayout owner;

   private StartStopListener(FormLayout owner) {
      this.owner = owner;
   }

   public final void actionPerformed(ActionEvent event) {
      // A null scenario or a view component that is no longer showing ends the cycle: the load
      // thread is stopped and FormLayout.onScenarioHidden is called for the owner.
      if (this.owner.scenario == null || !((Component)this.owner.scenario.view.getComponent()).isShowing()) {
         this.owner.loadThread.stop();
         FormLayout.onScenarioHidden(this.owner);
      } else {
         ScenarioModel model;
         if ((model = this.owner.scenario).highlights != null) {
            // The canvas is cleared first, so only the current highlights stay drawn.
            model.canvas.clear();
            ArrayList<int[]> drawn = new ArrayList<>();
            int highlightIndex = 0;

            for(int highlightCount = model.highlights.size(); highlightIndex < highlightCount; ++highlightIndex) {
               int[] rect = model.highlights.get(highlightIndex);
               // contains uses equals, which for int arrays means identity, so only the same array
               // object listed twice is skipped; two arrays with equal coordinates are both
               // filled.
               if (!drawn.contains(rect)) {
                  model.canvas.fill(rect[0], rect[1], rect[2], rect[3]);
                  drawn.add(rect);
               }
            }

            // Every item of every group has its entry updated, and this only happens while
            // highlights is non-null.
            Iterator<EntryGroup> groups = model.groups.values().iterator();

            while(groups.hasNext()) {
               EntryGroup group = groups.next();
               ArrayList<EntryItem> items = group.items;
               int index = 0;

               for(int size = items.size(); index < size; ++index) {
                  items.get(index).entry.update();
               }
            }
         }

      }
   }

   StartStopListener(FormLayout owner, byte ignored) {
      this(owner);
   }
}
