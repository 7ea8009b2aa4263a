/*
 * Exercises the app's DataProvider through the real ContentResolver under Robolectric, covering
 * the move of legacy default preferences into tables, the upgrade of a version 3 data.db, change
 * notices to open cursors, grouped statements, and single-row URIs. The rows helper flattens any
 * query into "a|b" strings so a whole result can be checked with one assertEquals, and insert
 * builds ContentValues from alternating name and value arguments. In each test the setup
 * (preferences, the old database file) is done before the first resolver call, because the
 * expected rows only appear if the provider finds that setup when it first opens its data.
 */
package oliver.ehrenmueller.dbadmin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own data: schema, migration of legacy preferences, upgrades, URIs. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Both fields come from the Robolectric application, so every test talks to the provider
     * exactly as app code would, by content URI.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private List<String> rows(Uri uri, String[] projection, String selection, String... args) {
        // An empty vararg becomes null rather than an empty array, so a call with no arguments
        // sends the provider no selection arguments at all.
        Cursor c = resolver.query(uri, projection, selection, args.length == 0 ? null : args, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.add(c.getString(i));
            // A null cell joins as the text "null", which is why expected rows read like
            // "-1|null|shop.db|null".
            rows.add(String.join("|", row));
        }
        // The helper assumes query never returns null; the cursor is closed before returning, so
        // callers get plain strings only.
        c.close();
        return rows;
    }

    private Uri insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value, for example "database", "shop.db"; an odd count
        // fails on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
            values.put(pairs[i], pairs[i + 1]);
        return resolver.insert(uri, values);
    }

    @Test
    public void migratesTheLegacyPreferences() {
        // The legacy layout holds a ";"-separated path history, statements under the database file
        // name separated by newlines, and "<name>-formats" holding column=format pairs. The
        // preferences are committed before the provider is first touched.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("history", "/sdcard/shop.db;/data/data/x/notes.db;/sdcard/old/shop.db")
                .putString("shop.db", "SELECT 1\nSELECT 2")
                .putString("shop.db-formats", "day=Date")
                .commit();
        // Paths come back in history order; two paths ending in shop.db stay two rows.
        assertEquals(List.of("/sdcard/shop.db", "/data/data/x/notes.db", "/sdcard/old/shop.db"),
                rows(DataProvider.URI_DATABASE, new String[] { "path" }, null));
        // "SELECT 1\nSELECT 2" splits at the newline into two statement rows, both keyed by
        // "shop.db".
        assertEquals(List.of("shop.db|SELECT 1", "shop.db|SELECT 2"),
                rows(DataProvider.URI_STATEMENT, new String[] { "database", "statement" }, null));
        // "day=Date" becomes one row: column "day", format "Date".
        assertEquals(List.of("shop.db|day|Date"),
                rows(DataProvider.URI_FORMAT, new String[] { "database", "column", "format" }, null));
    }

    @Test
    public void upgradesVersionThree() {
        // A hand-made database at the provider's file path, with statement, database and format
        // tables that have no name column and no backup table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db"), null);
        old.execSQL("CREATE TABLE database (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, modified INTEGER)");
        old.execSQL("CREATE TABLE statement (_id INTEGER PRIMARY KEY AUTOINCREMENT, database TEXT, statement TEXT, modified INTEGER)");
        old.execSQL("CREATE TABLE format (_id INTEGER PRIMARY KEY AUTOINCREMENT, database TEXT, column TEXT, format TEXT, modified INTEGER)");
        old.execSQL("INSERT INTO statement (database, statement, modified) VALUES ('shop.db', 'SELECT 1', 1)");
        // Stamping version 3 makes the provider's first open take the upgrade path rather than
        // creating a fresh schema.
        old.setVersion(3);
        old.close();

        // This insert is the first provider access; it succeeds only if the upgrade created the
        // backup table.
        insert(DataProvider.URI_BACKUP, "app", "com.example", "database", "shop.db", "path", "/sdcard/b");
        assertEquals(List.of("shop.db|/sdcard/b"), rows(DataProvider.URI_BACKUP, new String[] { "database", "path" }, null));
        // The old statement keeps _id 1 and reads name as null, which shows the column was added
        // to existing rows. The -1 row is the group header for its database.
        assertEquals(List.of("-1|null|shop.db|null", "1|SELECT 1|shop.db|null"),
                rows(DataProvider.URI_GROUPED_STATEMENTS, new String[] { "_id", "statement", "database", "name" }, null));
    }

    @Test
    public void shownCursorsHearOfEachChange() {
        Cursor list = resolver.query(DataProvider.URI_STATEMENT, null, null, null, null);
        List<Boolean> changes = new ArrayList<>();
        // The observer sits on the list cursor, so it counts the notices a screen showing that
        // list would get.
        list.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.add(selfChange);
            }
        });
        Uri uri = insert(DataProvider.URI_STATEMENT, "database", "shop.db", "statement", "SELECT 1");
        ContentValues name = new ContentValues();
        name.put("name", "one");
        resolver.update(uri, name, null, null);
        resolver.delete(uri, null, null);
        list.close();
        // Insert, update and delete each notify exactly once: three calls, with no duplicates.
        assertEquals(3, changes.size());
    }

    @Test
    public void groupsStatementsAndAddressesSingleRows() throws Exception {
        insert(DataProvider.URI_STATEMENT, "database", "notes.db", "statement", "SELECT 1");
        // The pauses give the rows distinct modification times. Grouping orders by them newest
        // first: shop.db (ids 3, 2) comes before notes.db (id 1), each group led by its -1 header.
        Thread.sleep(2);
        Uri shop = insert(DataProvider.URI_STATEMENT, "database", "shop.db", "statement", "SELECT 2");
        Thread.sleep(2);
        insert(DataProvider.URI_STATEMENT, "database", "shop.db", "statement", "SELECT 3");
        assertEquals(List.of("-1|null|shop.db", "3|SELECT 3|shop.db", "2|SELECT 2|shop.db", "-1|null|notes.db",
                "1|SELECT 1|notes.db"),
                rows(DataProvider.URI_GROUPED_STATEMENTS, new String[] { "_id", "statement", "database" }, null));

        // Ids start at 1 in a fresh provider, so the second insert gets 2.
        assertEquals(2, ContentUris.parseId(shop));
        // a single-row URI ignores the selection it is given
        assertEquals(List.of("SELECT 2"), rows(shop, new String[] { "statement" }, "_id=?", "3"));
        ContentValues name = new ContentValues();
        name.put("name", "two");
        // The "_id=3" selection is ignored as well; only row 2 is renamed, and the count is 1.
        assertEquals(1, resolver.update(shop, name, "_id=3", null));
        // Sorted because the order of a plain statement query is not part of what is checked.
        assertEquals(List.of("2|two", "3|null"), rows(DataProvider.URI_STATEMENT, new String[] { "_id", "name" },
                "database=?", "shop.db").stream().sorted().toList());
        assertEquals(1, resolver.delete(shop, null, null));
        // Three inserted, one deleted, leaves two.
        assertEquals(2, rows(DataProvider.URI_STATEMENT, null, null).size());

        assertEquals("vnd.android.cursor.dir/oliver.ehrenmueller.dbadmin.statement", resolver.getType(DataProvider.URI_STATEMENT));
        // Only directory URIs have a MIME type; a single-row URI gets null.
        assertNull(resolver.getType(shop));
        // An unknown path is rejected with IllegalArgumentException rather than an empty cursor.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://oliver.ehrenmueller.dbadmin.data.DataProvider/other"), null, null, null, null));
    }
}
