/*
 * Drives the saved-statement manager screen end to end through the content provider, under
 * Robolectric. Each test starts from the same setup: two databases are registered a moment apart
 * and three statements are inserted at distinct times, so the list order is predictable. Helpers
 * open the activity and wait for its list to fill, flatten list rows into strings, read back the
 * stored statements of one database, and check an item to reach the contextual action mode. The
 * tests cover listing, editing across a recreation, export and delete of checked rows, and import
 * from a script file.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.AppTestBase;
import oliver.ehrenmueller.dbadmin.DatabaseService;
import oliver.ehrenmueller.dbadmin.Host;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Saved statements of one database or of all, edited, deleted, exported, imported. */
public class SqlManagerTest extends AppTestBase {

    /**
     * Shared by setup and the helpers, so every insert and query goes through the same provider.
     */
    private ContentResolver resolver;
    /**
     * Holds the registered database paths, the export target and the import script for one test.
     */
    private File folder;

    /**
     * Leaves notes.db with one statement and shop.db with two, "SELECT * FROM item" inserted
     * before "DELETE FROM item".
     */
    @Before
    public void save() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        folder = tmp.newFolder();
        DatabaseService.registerDatabase(resolver, new File(folder, "notes.db").getPath());
        Thread.sleep(2); // shop.db is the newest database
        DatabaseService.registerDatabase(resolver, new File(folder, "shop.db").getPath());
        statement("notes.db", "SELECT * FROM note");
        statement("shop.db", "SELECT * FROM item");
        statement("shop.db", "DELETE FROM item");
    }

    /**
     * Stores one statement for the named database and returns the new row's URI; the helper itself
     * ignores that URI.
     */
    private Uri statement(String database, String sql) throws InterruptedException {
        Thread.sleep(2); // distinct times, so the order is known
        ContentValues values = new ContentValues();
        values.put("database", database);
        values.put("statement", sql);
        return resolver.insert(DataProvider.URI_STATEMENT, values);
    }

    private ListView manager(Intent intent) {
        // setup() takes the activity through create, start and resume before the list is read.
        SQLManagerActivity activity = Robolectric.buildActivity(SQLManagerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for a non-empty list, so it relies on at least one saved statement matching the
        // intent.
        Host.idleUntil(() -> list.getCount() > 0);
        Host.settle();
        return list;
    }

    /**
     * A row whose column 0 is -1 is a group header and becomes its column 2 in brackets, e.g.
     * "[shop.db]"; any other row yields its column 1.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            rows.add(c.getLong(0) == -1 ? "[" + c.getString(2) + "]" : c.getString(1));
        }
        return rows;
    }

    /**
     * Rows come back sorted by _id, which is insertion order, so edits and imports can be checked
     * by their position.
     */
    private static List<String> statements(String database) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.URI_STATEMENT, null,
                "database=?", new String[] { database }, "_id");
        List<String> result = new ArrayList<>();
        while (c.moveToNext())
            result.add(c.getString(2));
        c.close();
        return result;
    }

    /**
     * Checking an item starts the list's multi-choice action mode; the list keeps that mode only
     * in a private AbsListView field, read here by reflection.
     */
    private static ActionMode check(ListView list, int position) throws Exception {
        list.setItemChecked(position, true);
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(list);
    }

    @Test
    public void listsAllDatabasesGroupedOrOneDatabase() throws Exception {
        // With no data in the intent every database is shown: shop.db, registered later, comes
        // first, and within a group the later statement comes first.
        ListView all = manager(new Intent());
        assertEquals(List.of("[shop.db]", "DELETE FROM item", "SELECT * FROM item", "[notes.db]", "SELECT * FROM note"),
                rows(all));
        // Header rows are disabled, so they can't be clicked or checked.
        assertFalse(all.getAdapter().isEnabled(0));
        TextView header = all.getAdapter().getView(0, null, all).findViewById(android.R.id.text2);
        assertEquals("shop.db", header.getText().toString());

        // A file URI as the intent data limits the list to that database, with no header row.
        ListView one = manager(new Intent().setData(Uri.fromFile(new File(folder, "shop.db"))));
        assertEquals(List.of("DELETE FROM item", "SELECT * FROM item"), rows(one));
    }

    @Test
    public void editsAStatement() throws Exception {
        // The controller is kept so the activity can be recreated while the dialog is open.
        ActivityController<SQLManagerActivity> controller = Robolectric.buildActivity(SQLManagerActivity.class,
                new Intent()).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        Host.idleUntil(() -> list.getCount() > 0);
        // Position 4 is "SELECT * FROM note", per the order shown in the listing test.
        shadowOf(list).performItemClick(4);
        latestDialog();
        // the screen turns while the dialog is open
        controller.recreate();
        // The dialog is looked up again after recreation; it must still carry the statement text
        // and the selected database.
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText sql = dialog.findViewById(R.id.editSQL);
        assertEquals("SELECT * FROM note", sql.getText().toString());
        assertEquals("notes.db", ((oliver.ehrenmueller.dbadmin.utils.Database)
                ((Spinner) dialog.findViewById(R.id.changeDatabase)).getSelectedItem()).getFileName());
        sql.setText("SELECT title FROM note");
        ((EditText) dialog.findViewById(R.id.editName)).setText("titles");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.msg_sql_saved), toast());
        // notes.db then holds only the edited text, so saving replaces the statement rather than
        // adding one.
        assertEquals(List.of("SELECT title FROM note"), statements("notes.db"));
    }

    @Test
    public void deletesAndExportsCheckedStatements() throws Exception {
        ListView list = manager(new Intent());
        // The list fragment sits in the content container; its action items are called directly
        // with the live action mode.
        SQLListFragment fragment = (SQLListFragment) ((SQLManagerActivity) list.getContext())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Position 2 is "SELECT * FROM item" of shop.db.
        ActionMode mode = check(list, 2);
        File out = new File(folder, "saved.sql");
        // The "lastSaveFile" preference sets the path that confirming the dialog writes to.
        PreferenceManager.getDefaultSharedPreferences(list.getContext()).edit().putString("lastSaveFile", out.getPath()).commit();
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_export));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file is still empty when the click returns, so the test waits for content.
        Host.idleUntil(() -> out.length() > 0);
        Host.settle();
        // Each exported statement ends with ";" and CRLF.
        assertEquals("SELECT * FROM item;\r\n", Files.readString(out.toPath()));

        // a full storage is reported, not taken for success
        PreferenceManager.getDefaultSharedPreferences(list.getContext()).edit().putString("lastSaveFile", "/dev/full").commit();
        // The same action mode is reused, so it stays open after an export.
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_export));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> String.valueOf(toast()).startsWith("Saving /dev/full failed: "));
        assertTrue(toast(), toast().startsWith("Saving /dev/full failed: "));

        // Deleting the checked row removes "SELECT * FROM item", leaving shop.db with only its
        // DELETE statement.
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        assertEquals("1 statements deleted", toast());
        assertEquals(List.of("DELETE FROM item"), statements("shop.db"));
    }

    @Test
    public void importsStatementsFromAFile() throws Exception {
        ListView list = manager(new Intent());
        SQLManagerActivity activity = (SQLManagerActivity) list.getContext();
        // The import menu swaps the import fragment into the content container that held the list.
        shadowOf(activity).clickMenuItem(R.id.menu_import);
        Host.settle();
        SQLImportFragment fragment = (SQLImportFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // With the path field still empty, the import stops with the "no file selected" toast.
        fragment.getView().findViewById(R.id.buttonImportSQLs).performClick();
        assertEquals(string(R.string.msg_no_file_selected), toast());

        File script = new File(folder, "script.sql");
        try (FileWriter writer = new FileWriter(script)) {
            // Three statements split on ";" with mixed CRLF and LF endings; the second spans two
            // lines.
            writer.write("INSERT INTO item (name) VALUES ('fig');\r\nSELECT *\nFROM item;\nSELECT * FROM CATEGORY;\n");
        }
        ((EditText) fragment.getView().findViewById(R.id.edittext_sql_script)).setText(script.getPath());
        fragment.getView().findViewById(R.id.buttonImportSQLs).performClick();
        assertEquals("3 statements imported", toast());
        // Imports follow the existing rows in _id order, lose their ";" and line end, and keep the
        // inner newline.
        assertEquals(List.of("SELECT * FROM item", "DELETE FROM item", "INSERT INTO item (name) VALUES ('fig')",
                "SELECT *\nFROM item", "SELECT * FROM CATEGORY"), statements("shop.db"));
    }
}
