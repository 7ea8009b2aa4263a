/*
 * Covers shortcuts in both directions. CreateShortCutActivity walks from a database list to a
 * statement list to a name dialog and returns the launcher's shortcut intent. ShortCutActivity
 * takes a file path as data and a statement as the "sql" extra, then forwards a SELECT to
 * DatabaseActivity or asks for a commit before a changing statement. A shortcut without data ends
 * with a message.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.result.SQLResultFragment;
import oliver.ehrenmueller.dbadmin.sql.SQL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shortcuts are made for a database and statement, and run from the home screen. */
public class ShortcutTest extends AppTestBase {

    /**
     * Builds the intent a home-screen shortcut carries: the file path as data and the statement
     * text as the "sql" extra.
     */
    private static Intent shortcut(File file, String sql) {
        return new Intent(RuntimeEnvironment.getApplication(), ShortCutActivity.class)
                .setData(Uri.parse(file.getPath())).putExtra("sql", sql);
    }

    @Test
    public void createShortcutReturnsTheIntentForAStatement() throws Exception {
        File file = shop();
        // Registering one database and inserting one statement row gives each picker dialog
        // exactly one choice, at position 0.
        DatabaseService.registerDatabase(RuntimeEnvironment.getApplication().getContentResolver(), file.getPath());
        ContentValues values = new ContentValues();
        values.put("database", "shop.db");
        values.put("statement", "SELECT name FROM item");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.URI_STATEMENT, values);

        ActivityController<CreateShortCutActivity> controller = Robolectric.buildActivity(CreateShortCutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        CreateShortCutActivity activity = controller.get();
        // The first dialog lists databases; choosing one opens the statement list.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        AlertDialog statements = (AlertDialog) latestDialog();
        // the user leaves and comes back to the statement list
        controller.pause().stop().restart().start().resume();
        // The same dialog object is clicked after the lifecycle round trip, so it must still act
        // on clicks.
        shadowOf(statements).clickOnItem(0);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.shortcutName)).setText("names");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("names", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Only the icon's presence is checked, not its content.
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortCutActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(file.getPath(), launch.getData().getPath());
        assertEquals("SELECT name FROM item", launch.getStringExtra("sql"));
    }

    @Test
    public void selectShortcutOpensTheResult() throws Exception {
        File file = shop();
        ShortCutActivity activity = Robolectric.buildActivity(ShortCutActivity.class, shortcut(file, "SELECT name FROM item"))
                .setup().get();
        // The activity only forwards the shortcut: it finishes and starts DatabaseActivity with
        // the text parsed into an SQL parcelable.
        assertTrue(activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(file.getPath(), open.getData().getPath());
        assertEquals("SELECT name FROM item", open.<SQL>getParcelableExtra("sql").toString());

        DatabaseActivity database = start(open);
        // The result cursor is filled asynchronously, so the wait needs both the fragment and its
        // cursor.
        Host.idleUntil(() -> content(database) instanceof SQLResultFragment
                && ((SQLResultFragment) content(database)).getCursor() != null);
        // 3 is every row of item.
        assertEquals(3, ((SQLResultFragment) content(database)).getCursor().getCount());
    }

    @Test
    public void changingShortcutAsksToCommit() throws Exception {
        File file = shop();
        // The statement changes rows; price 2 matches two of item's three rows.
        ShortCutActivity activity = Robolectric.buildActivity(ShortCutActivity.class,
                shortcut(file, "DELETE FROM item WHERE price = 2")).setup().get();
        // The commit dialog appears only after the statement has run, hence the wait.
        Host.idleUntil(() -> latestDialog() instanceof AlertDialog);
        AlertDialog commit = (AlertDialog) latestDialog();
        commit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Three rows minus the two deleted leaves 1, which shows the commit reached the file.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "item"));
        db.close();
    }

    @Test
    public void shortcutWithoutDatabaseEnds() {
        // With no data URI, the activity shows its message and finishes without starting anything.
        ShortCutActivity activity = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
        assertEquals(string(R.string.msg_no_database_uri_passed), toast());
        assertTrue(activity.isFinishing());
    }
}
