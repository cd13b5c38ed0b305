// Tests of the values file: columns, rows in turn, each row once, lookup.
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldValuesTest {

    @AfterEach
    void reset() {
        Settings.getInstance().eachRowOnce = false;
        FieldValues.load(null);
    }

    @Test
    void rowsInTurnAndEachRowOnce(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("users.csv");
        Files.writeString(file, "# users\nuser;password\nalice;a1\n\nbob;b2\n");
        assertTrue(FieldValues.load(file.toString()));
        assertEquals(java.util.List.of("user", "password"), FieldValues.getColumns());
        assertEquals(0, FieldValues.nextRow());
        assertEquals("b2", FieldValues.lookup(FieldValues.nextRow(), "password"));
        assertEquals(0, FieldValues.nextRow());
        assertNull(FieldValues.lookup(0, "nothing"));
        Settings.getInstance().eachRowOnce = true;
        FieldValues.restart();
        assertEquals(0, FieldValues.nextRow());
        assertEquals(1, FieldValues.nextRow());
        assertTrue(FieldValues.isUsedUp());
        assertEquals(-1, FieldValues.nextRow());
        FieldValues.restart();
        assertFalse(FieldValues.isUsedUp());
        assertEquals("alice", FieldValues.lookup(FieldValues.nextRow(), "user"));
    }

    @Test
    void noFileNoValues(@TempDir Path dir) {
        assertFalse(FieldValues.load(dir.toString()));
        assertTrue(FieldValues.getColumns().isEmpty());
        assertEquals(0, FieldValues.nextRow());
        assertNull(FieldValues.lookup(0, "user"));
        assertEquals("x" + java.io.File.separator + "a.csv",
                FieldValues.relativePath(new java.io.File(System.getProperty("user.dir"), "x/a.csv")));
    }
}
