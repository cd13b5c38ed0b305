/*
 * Holds the scenario's entries in one static Vector plus a volatile array snapshot that readers
 * prefer when it is present. Every method that changes membership sets the snapshot to null, and
 * only refreshEntryArray rebuilds it, so countEntries and getEntry fall back to the Vector until
 * then. populateTree mirrors the entries into a JTree as one node per entry, and writeLog writes
 * their counters to a table file. Constructing an instance resets both static fields, and the
 * mutating methods rely on that because nothing else creates the Vector.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public final class EntryRegistry {

    // This is the master vector with all the entries in it.
    public static Vector<ScenarioEntry> entries;

    // Array snapshot of the entries; null when it has to be rebuilt.
    public static volatile ScenarioEntry[] entryArray;

    public EntryRegistry() {
        // Capacity increment 1 makes the Vector grow by one slot at a time once its initial
        // capacity of 0 is exceeded.
        entries = new Vector(0, 1);
        entryArray = null;
    }

    // Takes an array snapshot of the entries.
    public static void refreshEntryArray() {
        if (entries != null) {
            synchronized (entries) {
                // toArray with a zero-length typed array returns a new ScenarioEntry[] sized to
                // the Vector.
                entryArray = (ScenarioEntry[])entries.toArray(new ScenarioEntry[0]);
            }
        }
    }

    // Writes a row per entry with its expected and unexpected message counts to a log file under Logs/.
    public static void writeLog(final String title) {
             SimpleDateFormat sdf;
        Calendar now;
        FileOutputStream fos = null;
             File file, pathFile;
             String pathname, fileName, appBasePath;

        Path p = Paths.get(title);
        // Only the last path element names the log, e.g. title scenarios/Invite.xml run at
        // 14:05:09 gives Logs/Invite.xml_14-05-09.log under the working directory.
        fileName = p.getFileName().toString();

        // File name: scenario-name_HH-mm-ss.log
        //
        now = Calendar.getInstance();
        sdf = new SimpleDateFormat("HH-mm-ss");
        appBasePath = Paths.get("").toAbsolutePath().normalize().toString() + "/";
        // Names differ only by the second, so a second call for the same title within that second
        // finds the file and writes nothing.
        pathname = appBasePath + "/Logs/" + fileName + "_" + sdf.format(now.getTime()) + ".log";

        // check whether the logs directory exists.
        file = new File(pathname);

        pathFile = file.getParentFile();
        if (!pathFile.exists()) {
            // mkdir creates only the Logs directory itself, not missing parents.
            pathFile.mkdir();
        }

        // see if the file exists...
        if (file.exists()) {
            // an existing log is left alone
            return;
        }
            
        try {

            // "true" indicates append to file (if it exists)
            fos = new FileOutputStream(file, true);

            // The count and the rows come from countEntries and getEntry, so a present snapshot is
            // what gets written.
            int entryCount = countEntries();

            // Write the header row
            fos.write(String.format("|%-35s|%10s|%10s|%30s|", "Entry", "Expect", "Unexp", "Unexpected Msgs").getBytes());
            fos.write(System.getProperty("line.separator").getBytes());

            // Write a row for each entry
            for (int i = 0; i < entryCount; i++) {
                ScenarioEntry entry = EntryRegistry.getEntry(i);
                // Widths pad but do not truncate, so a title longer than 35 characters widens its
                // row. Expect is filled from executionCount and Unexp from attemptCount.
                fos.write(
                        String.format("|%-35s|%10d|%10d|%30s|", 
                            entry.getTitle(), entry.executionCount.get(),
                            entry.attemptCount.get(), entry.describeOccurrences()).getBytes());
                fos.write(System.getProperty("line.separator").getBytes());
            }

        } catch (Exception exception) {
            // Any write error is logged and the method returns; the caller gets no signal.
            SipLogger.logException(exception);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception closeException) {
                    SipLogger.logException(closeException);
                }
            }
        }

    }

    public static int countEntries() {

        ScenarioEntry[] scenarioEntry;

        // Prefer the snapshot when there is one.
        if ((scenarioEntry = EntryRegistry.entryArray) != null) {
            return scenarioEntry.length;
        }

        // Zero when the registry was never constructed.
        if (entries == null) {
            return 0;
        }

        return entries.size();
    }

    /**
     * Case-sensitive substring search over each entry's getText while holding the Vector's lock;
     * entries whose text is null are skipped.
     */
    public static boolean hasEntryContaining(final String matchText) {
        String text;
        ScenarioEntry entry;

        if (EntryRegistry.entries == null) {
            return false;
        }

        synchronized (entries) {

            for (Iterator iterator = EntryRegistry.entries.iterator(); iterator.hasNext(); ) {
                entry = (ScenarioEntry)iterator.next();
                if ((text = entry.getText()) != null) {
                    if (text.contains(matchText)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any entry is a SipMessage with retransmit set; other entry types never count.
     */
    public static boolean hasFlaggedEntry() {
        ScenarioEntry entry;

        if (EntryRegistry.entries == null) {
            return false;
        }

        synchronized (entries) {
            for (Iterator iterator = EntryRegistry.entries.iterator(); iterator.hasNext(); ) {
                entry = (ScenarioEntry)iterator.next();
                if (entry instanceof SipMessage) {
                    if (((SipMessage) entry).retransmit)
                        return true;
                }
            }
        }

        return false;
    }

    public static ScenarioEntry getEntry(int index) {

        ScenarioEntry[] scenarioEntry;

        if ((scenarioEntry = EntryRegistry.entryArray) != null) {
            // An index past the end gives null rather than an exception, in both the snapshot path
            // and the Vector path.
            if (index >= scenarioEntry.length) {
                return null;
            }
            return scenarioEntry[index];
        }

        if (index >= entries.size()) {
            return null;
        }
        return ((ScenarioEntry)entries.elementAt(index));
    }

    /**
     * Works on the live Vector, not the snapshot; membership does not change, so the snapshot
     * stays valid.
     */
    public static void resetEntries() {
        int entryCount;

        // walk the entries, reset their counters and clear their occurrences.
        entryCount = entries.size();
        for (int i = 0; i < entryCount; i++) {
            ((ScenarioEntry) entries.get(i)).resetCounters();
            ((ScenarioEntry) entries.get(i)).occurrences.clear();
        }
    }

    // Visits every entry without changing anything.
    public static void touchEntries() {
        int entryCount, entryIndex;
        ScenarioEntry resentry;

        entryCount = entries.size();
        for (entryIndex = 0; entryIndex < entryCount; entryIndex++) {
            resentry = (ScenarioEntry)entries.get(entryIndex);
        }

    }

    public static void addEntry(ScenarioEntry scenarioEntry) {

        // a block that parse did not recognise is ignored
        if (scenarioEntry == null) {
            return;
        }

        // the snapshot is stale once the entries change
        entryArray = null;

        entries.add(scenarioEntry);
    }

    /**
     * The new entry goes at rows[0], the first value getSelectionRows returns; if that is {2, 5},
     * it lands at index 2 and the old index-2 entry moves to 3. With no selection it is appended.
     */
    public static void insertEntry(ScenarioEntry scenarioEntry, JTree tree) {

        int[] rows;
        // Always throw away the snapshot when making changes to the master Vector...
        entryArray = null;

        // pick up the selected entry...
        if (!tree.isSelectionEmpty()) {
            rows = tree.getSelectionRows();
        } else {
            rows = null;
        }

        // if a selection is made, insert the new item at that index...else go at end
        if (rows != null) {
            int theIndex = rows[0];
            entries.insertElementAt(scenarioEntry, theIndex);
        } else {
            entries.add(scenarioEntry);
        }
    }

    /**
     * The snapshot is cleared before populateTree so countEntries sees the emptied Vector; with
     * the old snapshot still set, the tree would be refilled with the removed entries.
     */
    public static void rebuildEntries(JTree tree) {
        // Always throw away the snapshot when making changes
        entryArray = null;

        // clear out any existing entries because we're about to re-build it.
        entries.removeAllElements();

        // rebuild the tree from the (now empty) registry
        populateTree(tree);

        // Any selection populateTree restored or set is cleared right after, leaving no row
        // selected.
        EntryRegistry.touchEntries();

        // disallow any from being active (selected)
        tree.clearSelection();
    }

    // Rebuilds the tree nodes from the registered entries and restores or sets the selection.
    public static void populateTree(final JTree tree) {
        DefaultMutableTreeNode root;	// top of scroll tree
        DefaultMutableTreeNode node;	// each entry
        DefaultTreeModel treeModel;
        ScenarioEntry entry;

        TextItem item;

        int tableIndex = 0;
        int tableTop = 0;

        int[] postions;

        // Get the entry that's selected, if any.
        if (!tree.isSelectionEmpty()) {
            // Read before the nodes are removed, because removing them discards the tree's
            // selection.
            postions = tree.getSelectionRows();
        } else {
            postions = null;
        }

        // clear out the tree source and re-create each entry...
        root = (DefaultMutableTreeNode)tree.getModel().getRoot();

        treeModel = (DefaultTreeModel)tree.getModel();

        root.removeAllChildren();
        treeModel.reload();

        // put all of the entries into the tree...
        tableTop = EntryRegistry.countEntries();
        for (tableIndex = 0; tableIndex < tableTop; tableIndex++) {
            entry = getEntry(tableIndex);

            // Each node holds a TextItem built from the entry's tree label and is appended, so
            // node order matches entry index.
            item = new TextItem(entry.getTitle());
            node = new DefaultMutableTreeNode(item);

            treeModel.insertNodeInto(node, root, treeModel.getChildCount(root));

        }

        treeModel.nodeStructureChanged(root);

        if (postions != null) {
            // Only the first previously selected row is restored, even if several rows were
            // selected.
            tree.setSelectionRow(postions[0]);
        } else {
            // With no prior selection, rows 1 to tableTop are selected, e.g. three entries select
            // rows 1, 2 and 3; with no entries an empty array selects nothing.
            postions = new int[tableTop];
            for (int i = 0; i < tableTop; i++) {
                postions[i] = i + 1;
            }
            tree.setSelectionRows(postions);
        }
    }

}
