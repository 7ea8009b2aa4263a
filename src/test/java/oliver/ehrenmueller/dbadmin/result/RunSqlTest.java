/*
 * Runs queries on the shop fixture and works with the shown result: paging, the error view, and
 * the menu that tapping a cell opens. That menu can filter the query, store a column format, view
 * or save a blob, and write UPDATE statements. The select helper returns only once the title shows
 * a row range with a known page size, or "Error". tap calls onValueSelected directly with
 * zero-based row and column and returns the newest dialog's shadow. Later steps often act on the
 * editor text that earlier steps left behind.
 */
package oliver.ehrenmueller.dbadmin.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import oliver.ehrenmueller.dbadmin.AppTestBase;
import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.Host;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A SELECT opens the result; tapping a cell offers filters, formats and changes. */
public class RunSqlTest extends AppTestBase {

    private SQLResultFragment select(DatabaseActivity activity, String sql) {
        run(activity, sql);
        SQLResultFragment result = (SQLResultFragment) content(activity);
        TextView title = result.getView().findViewById(R.id.sqlResultTitle);
        // Accepting "Error" too lets a failing statement reach its assertions instead of waiting
        // for rows.
        Host.idleUntil(() -> title.getText().toString().startsWith("Rows") && result.mTable.getMaxRowsPerPage() > 0
                || title.getText().toString().equals("Error"));
        Host.settle();
        return result;
    }

    private static String title(SQLResultFragment result) {
        return ((TextView) result.getView().findViewById(R.id.sqlResultTitle)).getText().toString();
    }

    private ShadowAlertDialog tap(SQLResultFragment result, int row, int column) {
        // Zero-based: row 1, column 1 of item is "pear" in the name column.
        result.onValueSelected(row, column);
        return shadowOf((AlertDialog) latestDialog());
    }

    @Test
    public void selectShowsRowsAndACellFiltersTheQuery() throws Exception {
        DatabaseActivity activity = open(shop());
        SQLResultFragment result = select(activity, "SELECT * FROM item");
        assertEquals("Rows 1 to 3 of 3", title(result));

        ShadowAlertDialog dialog = tap(result, 1, 1);
        assertEquals("name", dialog.getTitle().toString());
        // The first item updates the value; the rest are conditions built from the tapped value.
        assertArrayEquals(new String[] { "Update value", "= pear", "<> pear", "LIKE pear", ">= pear", "<= pear" },
                java.util.Arrays.stream(dialog.getItems()).map(String::valueOf).toArray());
        dialog.clickOnItem(3);
        Host.settle();
        // LIKE wraps the value in % signs and quotes it as text; running the filter replaces the
        // shown result, so it is fetched again below.
        assertEquals("SELECT * FROM item WHERE name LIKE '%pear%'", sqlInput(activity));
        result = (SQLResultFragment) content(activity);
        Host.idleUntil(() -> ((SQLResultFragment) content(activity)).getCursor() != null);
        assertEquals(1, ((SQLResultFragment) content(activity)).getCursor().getCount());
    }

    @Test
    public void numberShownAsDateKeepsTheColumnFormat() throws Exception {
        DatabaseActivity activity = open(shop());
        SQLResultFragment result = select(activity, "SELECT * FROM \"order\"");
        // Column 3 of "order" is day, the column selected on its own below.
        ShadowAlertDialog dialog = tap(result, 0, 3);
        assertTrue(dialog.getItems()[1].toString().startsWith("Show as date: "));
        dialog.clickOnItem(1);
        Host.settle();
        Cursor format = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.URI_FORMAT,
                null, "database=? and column=?", new String[] { "shop.db", "day" }, null);
        assertTrue(format.moveToFirst());
        // Index 3 is the format column, the fourth in the database, column, format table that
        // DataTest creates.
        assertEquals("Date", format.getString(3));
        format.close();

        result = select(activity, "SELECT day FROM \"order\"");
        // The stored format is found by database and column name, so it applies even when day
        // becomes column 0.
        assertEquals(ColumnFormat.Date, result.mCursorHandler.mFormats.get(0));
    }

    @Test
    public void blobIsViewedAndSavedToAFile() throws Exception {
        DatabaseActivity activity = open(shop());
        SQLResultFragment result = select(activity, "SELECT * FROM item");
        // Column 3 of item is pic; menu item 0 views the blob and item 1 saves it.
        tap(result, 0, 3).clickOnItem(0);
        AlertDialog image = (AlertDialog) latestDialog();
        assertEquals("pic", shadowOf(image).getTitle().toString());
        assertTrue(shadowOf(image).getView() instanceof android.widget.ImageView);

        File out = new File(tmp.newFolder(), "pic.bin");
        // Presetting lastSaveFile makes the save dialog suggest this path.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lastSaveFile", out.getPath()).commit();
        tap(result, 0, 3).clickOnItem(1);
        AlertDialog save = (AlertDialog) latestDialog();
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The file must hold exactly the fixture's four blob bytes.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Files.readAllBytes(out.toPath()));
        assertEquals(string(R.string.msg_save_file_ok, out), toast());

        tap(result, 0, 3).clickOnItem(1);
        save = (AlertDialog) latestDialog();
        ((TextView) save.findViewById(R.id.fileName)).setText("");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty file name fails with the folder and an invalid-path reason, and the dialog
        // stays open so the name can be corrected.
        assertEquals(string(R.string.msg_save_file_failed, out.getParentFile(), string(R.string.msg_invalid_path)), toast());
        assertTrue(save.isShowing());
    }

    /** types the SQL into the editor without running it; the activity takes it up */
    private void type(DatabaseActivity activity, String sql) {
        ((EditText) activity.findViewById(R.id.sqlInput)).setText(sql);
        sqlInput(activity);
    }

    @Test
    public void updateValueWritesAnUpdateOfThatRow() throws Exception {
        File file = shop();
        // 1500 characters is long enough for the menu to shorten its label.
        String longName = "n".repeat(1500);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        db.execSQL("INSERT INTO item (name) VALUES (?)", new Object[] { longName });
        db.close();
        DatabaseActivity activity = open(file);
        SQLResultFragment result = select(activity, "SELECT * FROM item");
        tap(result, 2, 2).clickOnItem(2);
        Host.settle();
        // The update is keyed by _id; the third row has _id 3.
        assertEquals("UPDATE item SET price = 2 WHERE _id = 3", sqlInput(activity));

        // the WHERE of an UPDATE being written stays, when the tapped row matches it
        type(activity, "UPDATE item SET price = 5 WHERE price = 2");
        tap(result, 1, 1).clickOnItem(0);
        Host.settle();
        // pear's price is 2, so the row matches the typed WHERE. The tapped value joins SET, and
        // the WHERE is kept rather than replaced by an _id term.
        assertEquals("UPDATE item SET price = 5, name = 'pear' WHERE price = 2", sqlInput(activity));

        // a long text is shown shortened, but updated whole
        type(activity, "SELECT * FROM item");
        // Row 3 is the added long name, _id 4.
        ShadowAlertDialog dialog = tap(result, 3, 1);
        assertTrue(dialog.getItems()[0].toString().endsWith("(1500 characters)"));
        dialog.clickOnItem(1);
        Host.settle();
        // The full 1500 characters are written, not the shortened label.
        assertEquals("UPDATE item SET name = '" + longName + "' WHERE _id = 4", sqlInput(activity));
    }

    @Test
    public void aResultLeftTakesLateMessagesAndEndsItsThread() throws Exception {
        DatabaseActivity activity = open(shop());
        SQLResultFragment first = select(activity, "SELECT * FROM item");
        // Opening the second result puts the first on the back stack.
        SQLResultFragment second = select(activity, "SELECT name FROM item");
        // the first result waits on the back stack without a view; its loader may still answer
        assertNull(first.getView());
        // A message arriving after the view is gone must not fail; settle runs it.
        first.mCursorViewHandler.obtainMessage(CursorViewHandler.VIEW_MESSAGE, "late").sendToTarget();
        Host.settle();

        // The thread that runs the second result's cursor handler; after back is pressed it must
        // finish within five seconds.
        Thread loader = second.mCursorHandler.getLooper().getThread();
        activity.onBackPressed();
        Host.settle();
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void pagesThroughALongResult() throws Exception {
        File file = shop();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        // 200 rows plus the fixture's 3 gives 203.
        for (int i = 0; i < 200; i++)
            db.execSQL("INSERT INTO item (name) VALUES ('n" + i + "')");
        db.close();
        DatabaseActivity activity = open(file);
        SQLResultFragment result = select(activity, "SELECT * FROM item");
        int page = result.mTable.getMaxRowsPerPage();
        // The page size depends on the screen, so only its bounds are checked.
        assertTrue(page > 0 && page < 100);
        assertEquals("Rows 1 to " + page + " of 203", title(result));
        result.getView().findViewById(R.id.buttonGoRight).performClick();
        Host.idleUntil(() -> title(result).startsWith("Rows " + (page + 1)));
        assertEquals("Rows " + (page + 1) + " to " + 2 * page + " of 203", title(result));
        // A long click jumps to the last page. With a page of 20 it shows "Rows 184 to 203", hence
        // 204 - page.
        result.getView().findViewById(R.id.buttonGoRight).performLongClick();
        Host.idleUntil(() -> title(result).endsWith("to 203 of 203"));
        assertEquals("Rows " + (204 - page) + " to 203 of 203", title(result));
    }

    @Test
    public void failingSelectShowsItsError() throws Exception {
        SQLResultFragment result = select(open(shop()), "SELECT * FROM nosuch");
        assertEquals("Error", title(result));
        String message = ((TextView) result.getView().findViewById(R.id.sqlMessage)).getText().toString();
        // The message starts with SQLite's own error text.
        assertTrue(message, message.startsWith("no such table: nosuch"));
    }
}
