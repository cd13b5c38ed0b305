/*
 * Re-parses a captured text buffer into the scenario panel. It resets search, rebuilds the
 * registry entries from the message tree, starts the parse, clears the loaded flag and, once the
 * parse is done, resets the screen.
 */
package unnamed;

public final class StatusUpdateTask implements Runnable {
   private StringBuilder text;
   private ScenarioPanel window;

   public StatusUpdateTask(ScenarioPanel window, StringBuilder sb) {
      this.text = sb;
      this.window = window;
   }

   @Override
   public final void run() {
      // Does nothing when no screen is open.
      if (this.window.runScreen == null) {
         return;
      }

      this.window.resetSearch();
      EntryRegistry messageStore = this.window.messageStore;
      EntryRegistry.rebuildEntries(this.window.messageTree);
      this.window.startParse(this.text.toString());
      Settings.getInstance().loaded = false;
      // The screen's rows are made from the new entries, so the parse must be done first.
      try {
         this.window.loadTask.get();
      } catch (Exception e) {
         SipLogger.logException(e);
      }
      this.window.runScreen.resetScreen();
   }
}
