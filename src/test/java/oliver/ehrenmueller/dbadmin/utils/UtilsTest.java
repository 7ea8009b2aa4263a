/*
 * Pins down the rules of several helpers: prettyPrint's line layout, display markers for cursor
 * values, readable file sizes, recognising an SQLite file and reading its user version, and labels
 * for pending statements, counted by statement or by affected rows. Each test builds its input
 * locally; only the file test touches disk, through a temporary folder.
 */
package oliver.ehrenmueller.dbadmin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.sql.Keyword;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of SQLUtils, FileUtils and the UncommittedSQL labels. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void prettyPrintBreaksStatementsIntoLines() {
        // "(" starts a new line and each column goes on its own tab-indented line; the extra
        // spaces and the space before ")" are dropped.
        assertEquals("CREATE TABLE t (\n\ta INTEGER,\n\tb TEXT)", SQLUtils.prettyPrint("CREATE TABLE t (a INTEGER,   b TEXT )"));
        // A newline follows AS, and WHERE and AND move to tab-indented lines, each leaving a
        // trailing space on the line before.
        assertEquals("CREATE VIEW v AS\nSELECT a FROM t \n\tWHERE a > 1 \n\tAND b",
                SQLUtils.prettyPrint("CREATE VIEW v AS SELECT a FROM t WHERE a > 1 AND b"));
    }

    @Test
    public void viewValuesMarkNullBlobAndEmpty() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "a", "b", "c", "d" });
        // null, a blob, an empty string and the integer 7 map to three markers and the text "7".
        cursor.addRow(new Object[] { null, new byte[] { 1 }, "", 7 });
        cursor.moveToFirst();
        assertEquals(SQLUtils.VALUE_NULL, SQLUtils.getViewValue(cursor, 0));
        assertEquals(SQLUtils.VALUE_BLOB, SQLUtils.getViewValue(cursor, 1));
        assertEquals(SQLUtils.VALUE_EMPTY, SQLUtils.getViewValue(cursor, 2));
        assertEquals("7", SQLUtils.getViewValue(cursor, 3));
    }

    @Test
    public void filesAreSizedAndRecognised() throws Exception {
        // Below 1024 no unit is added; 1536 bytes shows as "1kB", so fractions are cut off, and
        // 3·1024·1024 shows as "3MB".
        assertEquals("1023", FileUtils.toReadableSize(1023));
        assertEquals("1kB", FileUtils.toReadableSize(1536));
        assertEquals("3MB", FileUtils.toReadableSize(3L * 1024 * 1024));

        File db = new File(tmp.getRoot(), "a.db");
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        // A real SQLite file with user_version 42.
        sqlite.setVersion(42);
        sqlite.close();
        File text = tmp.newFile("a.txt");
        try (FileWriter writer = new FileWriter(text)) {
            // Text whose start resembles, but doesn't match, the SQLite file header.
            writer.write("SQLite format 2 and a lot more text to fill a header");
        }
        assertTrue(FileUtils.isSQLiteDatabase(db));
        assertFalse(FileUtils.isSQLiteDatabase(text));
        assertFalse(FileUtils.isSQLiteDatabase(new File(tmp.getRoot(), "missing")));
        // The user version comes back as text; a file that isn't SQLite gives "N/A".
        assertEquals("42", FileUtils.readSQLiteUserVersion(db.getPath()));
        assertEquals("N/A", FileUtils.readSQLiteUserVersion(text.getPath()));
    }

    private static UncommittedSQL pending(Keyword mode, int count) {
        UncommittedSQL sql = new UncommittedSQL();
        sql.setMode(mode);
        sql.setCount(count);
        return sql;
    }

    @Test
    public void pendingStatementsAreLabelledByStatementsOrRows() {
        Context context = RuntimeEnvironment.getApplication();
        List<UncommittedSQL> list = new ArrayList<>(List.of(pending(Keyword.update, 3), pending(Keyword.update, 0),
                pending(Keyword.insertInto, 1), pending(Keyword.delete, 0), pending(Keyword.create, 0)));
        // Statements are counted per keyword in the order CREATE, INSERT, UPDATE, DELETE, whatever
        // the list order, and a count above one adds "s".
        assertEquals("1 CREATE, 1 INSERT, 2 UPDATEs, 1 DELETE", UncommittedSQL.getString(context, list));
        // Only the given keywords appear, in the given order: INSERT and UPDATE show affected
        // rows, while the DELETE, with a zero count, falls back to one statement.
        assertEquals("1 row inserted, 3 rows updated, 1 DELETE",
                UncommittedSQL.getCountString(context, list, Keyword.insertInto, Keyword.update, Keyword.delete));
        // A keyword absent from the list gives an empty string.
        assertEquals("", UncommittedSQL.getCountString(context, list, Keyword.alter));
        // A single entry is labelled by its row count when that count is set, else by its keyword.
        assertEquals("3 rows updated", list.get(0).toString(context));
        assertEquals("1 row inserted", list.get(2).toString(context));
        assertEquals("1 DELETE", list.get(3).toString(context));
    }
}
