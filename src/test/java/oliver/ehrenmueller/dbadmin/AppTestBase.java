/*
 * Robolectric base for the app's screen tests. Each test gets a temporary folder, and before each
 * test Host.bindServices binds the services the app uses. createShop builds a known SQLite file.
 * open and launch go through MainActivity.openDatabase and start the captured intent as
 * DatabaseActivity, then wait until the SQL fragment exists and the host settles. The other
 * helpers act as the user would, typing SQL and pressing run or clicking list items, and they
 * settle before reading dialogs, toasts or screen text so assertions see finished work.
 */
package oliver.ehrenmueller.dbadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;

import oliver.ehrenmueller.dbadmin.sql.SQL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens databases the way the app does: from MainActivity into DatabaseActivity, with the host's
 * binds in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void bind() {
        Host.bindServices();
    }

    /** a shop database with two tables, a view, an index and a trigger */
    protected File createShop(File file) {
        // Fixed contents the tests count on: item has 3 rows (apple at 1.5, pear and plum at 2)
        // and name is NOT NULL; "order", quoted because ORDER is a keyword, has 2 rows; the view
        // cheap holds only apple.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, price REAL DEFAULT 0, pic BLOB)");
        db.execSQL("INSERT INTO item (name, price, pic) VALUES ('apple', 1.5, x'89504e47'), ('pear', 2, NULL), ('plum', 2, NULL)");
        db.execSQL("CREATE TABLE \"order\" (_id INTEGER PRIMARY KEY, item INTEGER, amount INTEGER, day INTEGER)");
        db.execSQL("INSERT INTO \"order\" (item, amount, day) VALUES (1, 3, 1700000000000), (2, 1, 1700000000000)");
        db.execSQL("CREATE VIEW cheap AS SELECT * FROM item WHERE price < 2");
        db.execSQL("CREATE INDEX item_name ON item (name, price)");
        db.execSQL("CREATE TRIGGER item_log AFTER INSERT ON item BEGIN SELECT 1; END");
        // User version 7 is what the database screens report for this file.
        db.setVersion(7);
        db.close();
        return file;
    }

    /** the rows of the item table, read through a connection of its own */
    protected static long rows(File file) {
        // A separate read-only connection sees only what has been committed to the file, so the
        // count ignores changes still pending in the app's own connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "item");
        } finally {
            db.close();
        }
    }

    protected File shop() throws Exception {
        return createShop(new File(tmp.newFolder(), "shop.db"));
    }

    /** MainActivity opens the path; the started DatabaseActivity is set up and loaded */
    protected DatabaseActivity open(File file) {
        return launch(file).get();
    }

    /** as open, with the controller that drives the activity's life */
    protected ActivityController<DatabaseActivity> launch(File file) {
        // setup runs create, start and resume; this activity only serves to build the intent the
        // app itself would send.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openDatabase(file.getAbsolutePath());
        // The intent openDatabase started, with its data path and extras, is handed to
        // DatabaseActivity.
        return launch(shadowOf(main).getNextStartedActivity());
    }

    protected DatabaseActivity start(Intent intent) {
        return launch(intent).get();
    }

    private ActivityController<DatabaseActivity> launch(Intent intent) {
        ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class, intent).setup();
        // The SQL fragment's presence is taken as the sign that the database screen is built.
        Host.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentSQL) != null);
        Host.settle();
        return controller;
    }

    protected Fragment content(DatabaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentDatabaseContent);
    }

    /** types the SQL into the editor and presses run, as the user does */
    protected void run(DatabaseActivity activity, String sql) {
        SQLFragment fragment = (SQLFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSQL);
        ((EditText) fragment.getView().findViewById(R.id.sqlInput)).setText(sql);
        // Run is pressed through the options menu item, as in the app.
        shadowOf(activity).clickMenuItem(R.id.buttonRunSQL);
        Host.settle();
    }

    protected String sqlInput(DatabaseActivity activity) {
        return activity.getSQL(true).toString();
    }

    protected Dialog latestDialog() {
        // Settling first lets queued work open its dialog before the latest one is taken.
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    protected String screen(View view) {
        return Host.screen(view);
    }

    protected String toast() {
        Host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected void clickItem(AbsListView list, int position) {
        // Clicks through the list's shadow so the item click listener fires, then settles.
        shadowOf((AdapterView<?>) list).performItemClick(position);
        Host.settle();
    }

    protected static SQL sql(String s) {
        return new SQL(s);
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
