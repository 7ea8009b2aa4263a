/*
 * Checks the overview grid for the shop database: its entries in order, and the dialogs behind a
 * trigger, an index and the integrity check. It also covers switching to a list, the rescan
 * offered after cancelling the load, and a view whose table was dropped. entries and indexOf are
 * package-static so OtherAppTest can read the same grid the same way.
 */
package oliver.ehrenmueller.dbadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.Type;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The overview of tables, views, indexes, triggers and options. */
public class OverviewTest extends AppTestBase {

    /**
     * Each entry is formatted as "TYPE text1: text2", e.g. "TABLE item: 4 columns, 3 rows".
     */
    static List<String> entries(GridView grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            DataSet ds = (DataSet) grid.getItemAtPosition(i);
            result.add(ds.getType() + " " + ds.getText1() + ": " + ds.getText2());
        }
        return result;
    }

    /**
     * Returns the first position holding the type, or -1 if none. Callers wait for a result of at
     * least 0 before clicking.
     */
    static int indexOf(GridView grid, Type type) {
        for (int i = 0; i < grid.getCount(); i++)
            if (((DataSet) grid.getItemAtPosition(i)).getType() == type)
                return i;
        return -1;
    }

    @Test
    public void listsSchemaWithCountsAndOptions() throws Exception {
        DatabaseActivity activity = open(shop());
        GridView grid = activity.findViewById(R.id.overviewGrid);
        // The Schema version entry is filtered out, so its value is not pinned. The nine entries
        // listed plus that one make the ten counted by other tests.
        assertEquals(List.of(
                "TABLE android_metadata: 1 columns, 1 rows",
                "TABLE item: 4 columns, 3 rows",
                "TABLE order: 4 columns, 2 rows",
                "VIEW cheap: 4 columns, 1 rows",
                "INDEXES item_name: 2 columns of item",
                "TRIGGERS item_log: AFTER INSERT ON item",
                "OPTIONS 7: User version",
                "OPTIONS UTF-8: Encoding",
                "OPTIONS ok: Integrity check"), entries(grid).stream().filter(e -> !e.endsWith("Schema version")).toList());
        assertEquals("shop.db", activity.getTitle().toString());

        // Clicks use positions in the full grid. Here 5 is item_log and 4 is item_name. The
        // integrity check is at 9 because Schema version precedes it, although it is eighth in the
        // filtered list.
        clickItem(grid, 5);
        // The statement's TextView is the first child of the dialog's custom view.
        TextView statement = (TextView) ((android.view.ViewGroup) shadowOf((AlertDialog) latestDialog()).getView()).getChildAt(0);
        // The trigger's statement is shown with a line break before each keyword.
        assertEquals("CREATE TRIGGER item_log\nAFTER\nINSERT ON item\nBEGIN\nSELECT 1;\nEND", statement.getText().toString());
        clickItem(grid, 4);
        ShadowAlertDialog columns = shadowOf((AlertDialog) latestDialog());
        assertEquals("Columns of item_name", columns.getTitle().toString());
        assertEquals("name", columns.getItems()[0].toString());
        assertEquals("price", columns.getItems()[1].toString());
        clickItem(grid, 9);
        assertEquals("ok", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }

    @Test
    public void switchesBetweenGridAndList() throws Exception {
        DatabaseActivity activity = open(shop());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_overview_list));
        assertEquals(View.GONE, activity.findViewById(R.id.overviewGrid).getVisibility());
        ListView list = activity.findViewById(R.id.overviewList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list shows the same ten entries as the grid.
        assertEquals(10, list.getCount());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_overview_grid));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overviewGrid).getVisibility());
    }

    @Test
    public void cancelledScanOffersARescan() throws Exception {
        DatabaseActivity activity = open(shop());
        // the loading dialog shown while the database opened; cancelling it reaches the scan
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(string(R.string.progress_loading_database), shadowOf(loading).getMessage().toString());
        // After the cancel, settle lets the interrupted open finish and the reduced overview
        // appear.
        loading.cancel();
        Host.settle();
        GridView grid = activity.findViewById(R.id.overviewGrid);
        // After a cancelled load, the grid holds a SCAN entry instead of the full overview.
        int scan = indexOf(grid, Type.SCAN);
        assertTrue(scan >= 0);
        clickItem(grid, scan);
        // The rescan refills the grid to its ten entries, and the SCAN entry is gone.
        Host.idleUntil(() -> grid.getCount() == 10);
        assertEquals(-1, indexOf(grid, Type.SCAN));
    }

    @Test
    public void damagedViewIsShownWithItsError() throws Exception {
        File file = shop();
        // Creating a table, a view on it, and then dropping the table leaves a view that fails
        // whenever it is read.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        db.execSQL("CREATE TABLE gone (a)");
        db.execSQL("CREATE VIEW broken AS SELECT a FROM gone");
        db.execSQL("DROP TABLE gone");
        db.close();
        GridView grid = open(file).findViewById(R.id.overviewGrid);
        List<String> entries = entries(grid);
        // The broken view takes position 3, after the three tables, with type VIEW_ERROR and
        // SQLite's error text.
        assertTrue(entries.toString(), entries.get(3).startsWith("VIEW_ERROR broken: no such table: main.gone"));
        assertFalse(entries.contains("TABLE gone"));
    }
}
