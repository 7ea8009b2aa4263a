/*
 * Installs a package, com.example.notes, whose data directory holds a copy of the shop database,
 * so the database opens as another app's. The tests then drive the overview's backup, restore,
 * delete-backup, delete-database and choose-a-file flows. Before clicking by position, each test
 * waits with Host.idleUntil for the entry it needs. Entries are found with OverviewTest.indexOf
 * each time, because the grid is rebuilt and positions can shift.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.utils.BrowseDialog;
import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.Type;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Another app's database is backed up, restored and deleted with su. */
public class OtherAppTest extends AppTestBase {

    /**
     * The package name appears in the backup dialog, names the external backup folder, and keys
     * the backup rows in DataProvider.
     */
    static final String PACKAGE = "com.example.notes";
    /**
     * install sets this anew before each test.
     */
    private File database;

    /** installs an app, as on a device, whose data directory holds the database */
    @Before
    public void install() throws Exception {
        // newFolder creates data/com.example.notes/databases. getParentFile then gives
        // data/com.example.notes, which becomes the app's data directory.
        File dataDir = tmp.newFolder("data", PACKAGE, "databases").getParentFile();
        // The database lies at dataDir/databases/shop.db, the usual layout for an app's databases.
        database = createShop(new File(new File(dataDir, "databases"), "shop.db"));
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = PACKAGE;
        info.dataDir = dataDir.getPath();
        info.nonLocalizedLabel = "Notes";
        info.uid = 10077;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = info;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // Storage is reported as mounted so getExternalFilesDir can return the folder where
        // backups are written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }



    @Test
    public void backupIsCreatedRestoredAndDeleted() throws Exception {
        DatabaseActivity activity = open(database);
        assertEquals("shop.db", activity.getActionBar().getTitle().toString());
        GridView grid = activity.findViewById(R.id.overviewGrid);
        // Waiting for the DELETE entry means the grid is complete before positions such as EXPORT
        // are looked up.
        Host.idleUntil(() -> OverviewTest.indexOf(grid, Type.DELETE) >= 0);

        clickItem(grid, OverviewTest.indexOf(grid, Type.EXPORT));
        AlertDialog create = (AlertDialog) latestDialog();
        assertEquals(PACKAGE, ((TextView) create.findViewById(android.R.id.text2)).getText().toString());
        // 7 is the shop database's user version, which OverviewTest and UserVersionTest also see.
        assertEquals("7", ((TextView) create.findViewById(R.id.userVersion)).getText().toString());
        File folder = activity.getExternalFilesDir(PACKAGE);
        assertEquals(folder.getPath(), ((TextView) create.findViewById(R.id.directory)).getText().toString());
        String name = ((TextView) create.findViewById(R.id.fileName)).getText().toString();
        // The proposed name is the database name plus eight date digits and four time digits; the
        // date assertion below rests on this pattern.
        assertTrue(name, name.matches("shop\\.db-\\d{8}-\\d{4}"));
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup is written off the main thread, so settle gives it time before the file is
        // read.
        Host.settle();
        File backup = new File(folder, name);
        // The backup holds the same 3 item rows as the source.
        assertEquals(3, rows(backup));
        // Besides the file, the backup is recorded in DataProvider under the app and database
        // name, with its path.
        Cursor c = activity.getContentResolver().query(DataProvider.URI_BACKUP, new String[] { "path" }, "app=? and database=?",
                new String[] { PACKAGE, "shop.db" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(backup.getPath(), c.getString(0));
        c.close();
        Host.idleUntil(() -> OverviewTest.indexOf(grid, Type.RESTORE_BACKUP) >= 0);
        // The display date is rebuilt from the name's digits: an eight-digit date and a four-digit
        // time become "dddd-dd-dd dd:dd".
        String date = name.replaceAll(".*-(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})", "$1-$2-$3 $4:$5");
        assertEquals(date, ((DataSet) grid.getItemAtPosition(OverviewTest.indexOf(grid, Type.RESTORE_BACKUP))).getText1());

        // Emptying item outside the app, as the owning app might, makes the restore's effect
        // visible as the row count returning to 3.
        SQLiteDatabase owner = SQLiteDatabase.openDatabase(database.getPath(), null, 0);
        owner.execSQL("DELETE FROM item");
        owner.close();
        clickItem(grid, OverviewTest.indexOf(grid, Type.RESTORE_BACKUP));
        AlertDialog restore = (AlertDialog) latestDialog();
        assertEquals(backup.getPath(), ((TextView) restore.findViewById(R.id.backupFile)).getText().toString());
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restore runs in the background; its toast marks the end.
        Host.idleUntil(() -> string(R.string.msg_backup_restored).equals(toast()));
        assertEquals(3, rows(database));

        // The grid is rebuilt after the restore, so the RESTORE_BACKUP position is looked up
        // again.
        Host.idleUntil(() -> OverviewTest.indexOf(grid, Type.RESTORE_BACKUP) >= 0);
        ((OverviewFragment) content(activity)).onItemLongClick(grid, null, OverviewTest.indexOf(grid, Type.RESTORE_BACKUP), 0);
        AlertDialog delete = (AlertDialog) latestDialog();
        assertEquals(string(R.string.msg_delete_backup, backup.getPath()), shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(backup.exists());
        // The toast text is pinned literally and includes the backup's file name.
        assertEquals("Backup " + name + " deleted", toast());
    }

    @Test
    public void databaseIsDeletedWithSu() throws Exception {
        DatabaseActivity activity = open(database);
        GridView grid = activity.findViewById(R.id.overviewGrid);
        Host.idleUntil(() -> OverviewTest.indexOf(grid, Type.DELETE) >= 0);
        clickItem(grid, OverviewTest.indexOf(grid, Type.DELETE));
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(database.getPath(), ((TextView) dialog.findViewById(R.id.databaseFile)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity finishes once the database has been deleted, so its finishing state is what
        // the test waits for.
        Host.idleUntil(activity::isFinishing);
        assertFalse(database.exists());
        assertEquals(string(R.string.msg_database_deleted), toast());
    }

    @Test
    public void chosenFileThatIsNoDatabaseIsNotRestored() throws Exception {
        // The text file is alone in its own folder, so it sits at position 1 after "..".
        File text = new File(tmp.newFolder(), "backup.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("no database");
        }
        // lastDirectory makes the restore's browse dialog open in that folder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastDirectory", text.getParent()).commit();
        DatabaseActivity activity = open(database);
        GridView grid = activity.findViewById(R.id.overviewGrid);
        Host.idleUntil(() -> OverviewTest.indexOf(grid, Type.RESTORE) >= 0);
        clickItem(grid, OverviewTest.indexOf(grid, Type.RESTORE));
        BrowseDialog browse = (BrowseDialog) activity.getSupportFragmentManager().findFragmentByTag("browse");
        clickItem((ListView) browse.getDialog().findViewById(R.id.files), 1);
        ShadowAlertDialog warning = shadowOf((AlertDialog) latestDialog());
        assertEquals(string(R.string.title_backup_file_is_no_database), warning.getTitle().toString());
        assertEquals(text.getPath(), warning.getMessage().toString());
        // A hidden positive button means the warning offers no way to restore from the file.
        assertEquals(View.GONE, ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // The database keeps its 3 rows because nothing was restored.
        assertEquals(3, rows(database));
    }
}
