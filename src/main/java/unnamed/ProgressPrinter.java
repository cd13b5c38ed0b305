/*
 * Draws a spinner and, unless verbose is set, a table of each scenario entry's expected and
 * unexpected counts on the terminal until finished is set. Any thread marks the table stale with
 * requestRedraw(), and the printer redraws it at its next 100 ms step by moving the cursor up over
 * the old rows.
 */
package unnamed;

/**
 * The class creates a thread UI that shows the scenario execution progress in the cmdline
 */
public final class ProgressPrinter extends Thread {

    /**
     * Static, so callers need no printer instance; it starts true, so the first step draws the
     * table.
     */
    private static volatile boolean refreshNeeded=true; // static, shared between all threads

    public static void requestRedraw() {
        refreshNeeded=true;
    }

    /**
     * The symbols of the spinner shown to show progress
     */
    private String[] symbols= {"|","/","-","\\"};
    /**
     * Flag to inform the thread that it should quit
     */
    volatile boolean finished=false;
    /**
     * Indicates if this is the first time the table is drawn
     */
    private boolean firstTime=true;

    /**
     * Regularly prints the updated status of the scenario execution
     */
    @Override
    public final void run() {
        System.out.printf("|"); // character to be "removed later" by the execution loop below
        // One pass over the four symbols takes about 400 ms, and finished is checked only between
        // passes.
        while (!finished) {
            for (String symbol:symbols) {
                System.out.printf("\b"+symbol); // backspace and print the next character
                // possibly adjust the display with fresh data from the scenario entries
                if (refreshNeeded && ! Settings.getInstance().verbose) {
                    refreshNeeded=false;
                    int numberOfEntries=EntryRegistry.countEntries();
                    // The header is drawn once, only when entries exist, and starts with a
                    // backspace over the spinner symbol.
                    if (firstTime && numberOfEntries!=0) {
                        System.out.printf("\b|%-35s|%10s|%10s|%30s|\r\n","Entry","Expect","Unexp","Unexpected Msgs");
                    } else if (!firstTime) { // not the first time, we have to delete the existing lines
                        // cursor up to the beginning of the line of the first scenario entry
                        System.out.print(String.format("\033[%dF",numberOfEntries));
                        // and delete from the cursor position to the end of line
                        System.out.print("\033[2K");
                    }
                    // The fixed widths pad and cut each field, so a new row covers the old one
                    // completely.
                    for (int ii=0; ii< numberOfEntries; ii++) {
                        ScenarioEntry entry=EntryRegistry.getEntry(ii);
                        System.out.printf("|%-35.35s|%10d|%10d|%30.30s|"+System.lineSeparator(),entry.getHeaderLine(),
                            entry.executionCount.get(),entry.attemptCount.get(),entry.describeOccurrences());
                    }
                    if (numberOfEntries!=0) {
                        firstTime=false;
                    }
                }
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    System.out.printf("\b");
                }
            }
        }
        // This last backspace moves back over the spinner, so later output overwrites it.
        System.out.printf("\b");
    }

}
