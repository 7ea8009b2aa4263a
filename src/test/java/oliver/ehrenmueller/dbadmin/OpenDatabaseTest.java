/*
 * Drives MainActivity through opening a database: first via the first main-list entry and the
 * browse dialog, then again from the recent list after a fresh start. It also covers the options
 * menu and a file that is not SQLite. Started activities are read from the shadow instead of being
 * launched, and the DatabaseActivity intent is then passed to start to check the overview appears.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import oliver.ehrenmueller.dbadmin.sql.manager.SQLManagerActivity;
import oliver.ehrenmueller.dbadmin.utils.BrowseDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Open a database by browsing for it or from the recent list. */
public class OpenDatabaseTest extends AppTestBase {

    @Test
    public void browsedFileOpensAndIsListedAsRecent() throws Exception {
        File db = shop();
        // lastDirectory makes the browse dialog open in the database's folder. commit writes
        // synchronously, so the value is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastDirectory", db.getParent()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Position 0 of the main list opens the dialog that the "browse" lookup below expects.
        clickItem(list, 0);

        BrowseDialog browse = (BrowseDialog) main.getSupportFragmentManager().findFragmentByTag("browse");
        ListView files = browse.getDialog().findViewById(R.id.files);
        // Row 0 is the parent entry "..". Row 1 is shop.db, the folder's only file.
        assertEquals("..", ((TextView) files.getAdapter().getView(0, null, files)).getText().toString());
        assertEquals("shop.db", ((TextView) files.getAdapter().getView(1, null, files)).getText().toString());
        clickItem(files, 1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(db.getAbsolutePath(), intent.getData().getPath());
        DatabaseActivity activity = start(intent);
        assertTrue(content(activity) instanceof OverviewFragment);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView recent = again.findViewById(android.R.id.list);
        // After one opening, a new MainActivity shows three entries, with the opened database at
        // the last position, 2.
        assertEquals(3, recent.getCount());
        clickItem(recent, 2);
        assertEquals(db.getAbsolutePath(), shadowOf(again).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void menuReachesTheSqlManagerOfAllDatabasesAndDonations() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_sql_manager);
        Intent manager = shadowOf(main).getNextStartedActivity();
        assertEquals(SQLManagerActivity.class.getName(), manager.getComponent().getClassName());
        // The manager intent carries no data, so it is not tied to one file.
        assertEquals(null, manager.getData());
        shadowOf(main).clickMenuItem(R.id.menu_donate);
        assertEquals(DonateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_quit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileThatIsNoDatabaseGivesItsMessage() throws Exception {
        // The text has no SQLite header, so DatabaseActivity must reject it with the file's path
        // in the message.
        File text = tmp.newFile("notes.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("just some words, no SQLite header here at all");
        }
        DatabaseActivity activity = open(text);
        assertEquals(string(R.string.msg_file_no_sqlite_db, text.getAbsolutePath()), toast());
        assertTrue(activity.isFinishing());
        // The literal result code 2 is pinned as the value the activity sets when it rejects the
        // file.
        assertEquals(2, shadowOf(activity).getResultCode());
    }
}
