/*
 * The values file: a text file whose first line names the columns and whose other lines hold one
 * row of values each, separated by ';' or ',' (whichever the first line uses; lines starting with
 * '#' and blank lines are skipped). Each new call takes the next row through nextRow, and the
 * scenario reads a value as [field:column] through lookup. The rows are handed out in turn; with
 * Settings.eachRowOnce each row goes to one call only and isUsedUp tells when all are taken.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the loaded values file for the whole process; every member is static.
 */
final class FieldValues {

    private static final Pattern fieldPattern = Pattern.compile("\\[field:([^\\]]+)\\]");

    private static List<String> columns = new ArrayList<>();
    private static List<String[]> rows = new ArrayList<>();
    // the row the next call takes
    private static int cursor;
    // set when each row was used once and no row is left
    private static boolean usedUp;

    /**
     * Loads the values file; a missing path or file leaves no values.
     * @return false when no values file could be read
     */
    static synchronized boolean load(String path) {
        columns = new ArrayList<>();
        rows = new ArrayList<>();
        cursor = 0;
        usedUp = false;
        if (path == null || path.trim().isEmpty() || !new File(path).isFile()) {
            return false;
        }
        try {
            String separator = null;
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (separator == null) {
                    separator = line.contains(";") ? ";" : ",";
                    for (String name : line.split(separator, -1)) {
                        columns.add(name.trim());
                    }
                    continue;
                }
                rows.add(line.split(separator, -1));
            }
            SipLogger.logInfo("Values file " + path + ": columns " + columns + ", " + rows.size() + " rows");
            return true;
        } catch (IOException | RuntimeException e) {
            SipLogger.logErrorWithCause("The values file " + path + " could not be read", e);
            columns = new ArrayList<>();
            rows = new ArrayList<>();
            return false;
        }
    }

    /**
     * The column names of the loaded file.
     */
    static synchronized List<String> getColumns() {
        return Collections.unmodifiableList(new ArrayList<>(columns));
    }

    /**
     * The [field:...] names the scenario uses that the values file has no column for.
     */
    static synchronized List<String> findMissingColumns() {
        Set<String> missing = new LinkedHashSet<>();
        for (int i = 0; i < EntryRegistry.countEntries(); i++) {
            Matcher m = fieldPattern.matcher(EntryRegistry.getEntry(i).toText());
            while (m.find()) {
                if (!columns.contains(m.group(1).trim())) {
                    missing.add(m.group(1).trim());
                }
            }
        }
        return new ArrayList<>(missing);
    }

    /**
     * The row for a new call: the rows in turn, starting again after the last one; with
     * Settings.eachRowOnce -1 once every row was taken. Without rows it is 0.
     */
    static synchronized int nextRow() {
        if (rows.isEmpty()) {
            return 0;
        }
        if (cursor >= rows.size()) {
            if (Settings.getInstance().eachRowOnce) {
                usedUp = true;
                return -1;
            }
            cursor = 0;
        }
        return cursor++;
    }

    /**
     * Whether each row was used once and no row is left for a new call.
     */
    static synchronized boolean isUsedUp() {
        return usedUp || (Settings.getInstance().eachRowOnce && !rows.isEmpty() && cursor >= rows.size());
    }

    /**
     * The value of a column in a row ([field:column]), null when the file has no such column or
     * row.
     */
    static synchronized String lookup(int row, String column) {
        int index = columns.indexOf(column.trim());
        if (index < 0 || row < 0 || row >= rows.size()) {
            return null;
        }
        String[] values = rows.get(row);
        return index < values.length ? values[index].trim() : "";
    }

    /**
     * The next call takes the first row again.
     */
    static synchronized void resetCursor() {
        cursor = 0;
    }

    /**
     * Forgets that the rows were used up, so a new run takes rows again.
     */
    static synchronized void rewind() {
        usedUp = false;
    }

    /**
     * A new run of the window: the rows from the first one again.
     */
    static void restart() {
        resetCursor();
        rewind();
    }

    /**
     * The path of a file relative to the working folder when it is inside it, otherwise the
     * absolute path.
     */
    static String relativePath(File file) {
        try {
            File cwd = new File(System.getProperty("user.dir")).getCanonicalFile();
            File canonical = file.getCanonicalFile();
            if (canonical.toPath().startsWith(cwd.toPath())) {
                return cwd.toPath().relativize(canonical.toPath()).toString();
            }
            return canonical.getPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
