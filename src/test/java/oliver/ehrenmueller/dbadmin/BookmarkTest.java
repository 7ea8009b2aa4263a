/*
 * Drives the bookmark dialog of DatabaseActivity on the shop database and counts the rows saved
 * under URI_STATEMENT for "shop.db". One test walks through saving, running a bookmark, saving the
 * same SQL again, making a launcher shortcut and opening the SQL manager. The other checks that
 * blank SQL is not saved.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.sql.manager.SQLManagerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks of the current SQL: saved, run, made a shortcut, managed. */
public class BookmarkTest extends AppTestBase {

    /**
     * Typing into the editor and pressing the bookmark menu item saves the SQL and opens the
     * dialog that lists bookmarks.
     */
    private AlertDialog bookmark(DatabaseActivity activity, String sql) {
        ((EditText) activity.findViewById(R.id.sqlInput)).setText(sql);
        shadowOf(activity).clickMenuItem(R.id.buttonBookmarkSQL);
        return (AlertDialog) latestDialog();
    }

    /**
     * Counts only bookmarks whose database column is the bare file name, so other databases'
     * bookmarks are not counted.
     */
    private static int saved() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.URI_STATEMENT, null,
                "database=?", new String[] { "shop.db" }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void savesRunsAndMakesAShortcut() throws Exception {
        File file = shop();
        DatabaseActivity activity = open(file);
        AlertDialog dialog = bookmark(activity, "SELECT name FROM item");
        assertEquals(1, saved());
        android.widget.ListView list = dialog.getListView();
        assertEquals("SELECT name FROM item",
                ((android.widget.TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Selecting row 0 and pressing the positive button runs it; the content fragment's "sql"
        // argument shows which query ran.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("SELECT name FROM item", content(activity).getArguments().getString("sql"));

        dialog = bookmark(activity, "SELECT name FROM item");
        // Saving the same SQL a second time still leaves one row, so duplicates are not stored.
        assertEquals(1, saved());
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog shortcut = (AlertDialog) latestDialog();
        ((EditText) shortcut.findViewById(R.id.shortcutName)).setText("names");
        shortcut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.msg_shortcut_created), toast());
        // The shortcut is the last broadcast: an INSTALL_SHORTCUT carrying the typed name and a
        // launch intent that reopens the same file with the SQL in its "sql" extra.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("names", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(file.getPath(), launch.getData().getPath());
        assertEquals("SELECT name FROM item", launch.getStringExtra("sql"));

        // The negative button opens the SQL manager for the same file.
        bookmark(activity, "SELECT name FROM item").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        Intent manager = shadowOf(activity).getNextStartedActivity();
        assertEquals(SQLManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(file.getPath(), manager.getData().getPath());
    }

    @Test
    public void blankSqlIsNotSaved() throws Exception {
        bookmark(open(shop()), "   ");
        // Whitespace-only input saves nothing.
        assertEquals(0, saved());
    }
}
